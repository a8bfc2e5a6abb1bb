/*
 * Selects text cells that are not missing and contain a match for the check's single regular
 * expression, or with not, those that contain no match.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class MatchRegexRule extends Rule
{
    private final boolean not;

    MatchRegexRule(CoreRuleInstance instance, Table work, CheckItem check, boolean not)
    {
        super(instance, work, check);

        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if (column == null)
            return evaluateToFalse();

        List<Object> checkValues = getCheckValues();
        // Exactly one check value is required; none, or more than one, makes the rule false.
        if (checkValues.size() != 1)
            return evaluateToFalse();

        Pattern pattern = getCheckValueAsPattern(checkValues.get(0));
        // When the check value yields no pattern, the rule evaluates to false and tests no cells.
        if (pattern == null)
            return evaluateToFalse();

        StringColumn stringColumn = castToStringColumn(column);
        // find() searches anywhere in the cell, so the pattern AB matches "XABY". A pattern
        // anchored with ^ and $ must cover the whole value.
        Predicate<String> predicate = not ?
                s -> !pattern.matcher(s).find() :
                s -> pattern.matcher(s).find();

        return w -> stringColumn.isNotMissing().and(stringColumn.eval(predicate));
    }
}
