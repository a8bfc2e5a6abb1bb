/*
 * Implements the greater_than_or_equal_to operator that Rule.create maps here. It gives
 * NumberComparisonRule the inclusive comparison, applied against another numeric column or a
 * single numeric check value.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class NumberGreaterThanEqualToRule
    extends NumberComparisonRule
{
    NumberGreaterThanEqualToRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn column, DoubleColumn otherColumn)
    {
        // Compares row by row: with 5.0 in the column and 5.0 in the other column the row is
        // selected, while 4.9 against 5.0 is not.
        return column.isGreaterThanOrEqualTo(otherColumn);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double checkValue)
    {
        return column.isGreaterThanOrEqualTo(checkValue);
    }
}
