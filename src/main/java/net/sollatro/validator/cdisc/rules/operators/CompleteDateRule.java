/*
 * Selects text cells that are not missing and that RuleUtils.isIncompleteDateTime calls complete,
 * or calls incomplete when the flag is set.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class CompleteDateRule extends Rule
{
    /**
     * Sets the sense of isMatch: true keeps values the helper calls incomplete, false keeps all
     * other values.
     */
    private final boolean incomplete;

    CompleteDateRule(CoreRuleInstance instance, Table work, CheckItem check, boolean isIncomplete)
    {
        super(instance, work, check);

        this.incomplete = isIncomplete;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        // A null column also fails the instanceof test, so any non-text column gives false.
        if (!(column instanceof StringColumn))
            return evaluateToFalse();

        StringColumn stringColumn = (StringColumn) column;
        // Missing cells are dropped before isMatch runs. The lambda ignores its table argument and
        // uses the column captured here.
        return w -> stringColumn.isNotMissing().and(stringColumn.eval(this::isMatch));
    }

    private boolean isMatch(String value)
    {
        if (incomplete)
        {
            return RuleUtils.isIncompleteDateTime(value);
        }
        else
            return !RuleUtils.isIncompleteDateTime(value);
    }
}
