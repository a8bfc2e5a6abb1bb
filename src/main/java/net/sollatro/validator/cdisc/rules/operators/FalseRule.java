/*
 * Operator whose filter is always the result of evaluateToFalse, whatever the column, check values
 * or table.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class FalseRule extends Rule
{
    FalseRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        return evaluateToFalse();
    }
}
