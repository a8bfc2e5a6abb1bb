/*
 * Implements the empty and non_empty operators, which Rule.create maps here with not set to false
 * and true. A missing value or an empty string counts as empty, and non_empty selects only rows
 * that are neither.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class StringEmptyRule
    extends Rule
{
    private final boolean not;

    StringEmptyRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check,
        boolean not)
    {
        super(instance, work, check);
        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if(column == null)
        {
            // When the column is absent, both operators select no rows.
            return evaluateToFalse();
        }

        // Non-string columns are converted to strings before the tests.
        StringColumn stringColumn = castToStringColumn(column);
        return not
            ? w -> stringColumn.isNotMissing().andNot(stringColumn.isEmptyString())
            : w -> stringColumn.isMissing().or(stringColumn.isEmptyString());
    }
}
