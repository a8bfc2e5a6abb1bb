/*
 * Implements the num_not_equal_to operator that Rule.create maps here. It gives
 * NumberComparisonRule exact double inequality, applied against another numeric column or one
 * numeric check value.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class NumberNotEqualToRule
    extends NumberComparisonRule
{
    NumberNotEqualToRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn column, DoubleColumn otherColumn)
    {
        // Compares row by row, so each value is tested only against the other column's value at
        // the same index.
        return column.isNotEqualTo(otherColumn);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double checkValue)
    {
        return column.isNotEqualTo(checkValue);
    }
}
