/*
 * Implements the num_equal_to operator that Rule.create maps here. It gives NumberComparisonRule
 * exact double equality, applied either between two numeric columns or against one numeric check
 * value.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class NumberEqualToRule
    extends NumberComparisonRule
{
    NumberEqualToRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn column, DoubleColumn otherColumn)
    {
        // Compares row by row, so row i is selected only when both columns hold the same double at
        // index i.
        return column.isEqualTo(otherColumn);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double checkValue)
    {
        return column.isEqualTo(checkValue);
    }
}
