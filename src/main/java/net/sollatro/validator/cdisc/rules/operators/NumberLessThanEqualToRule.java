/*
 * Implements the less_than_or_equal_to operator that Rule.create maps here. It gives
 * NumberComparisonRule the inclusive comparison, applied against another numeric column or a
 * single numeric check value.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class NumberLessThanEqualToRule
    extends NumberComparisonRule
{
    NumberLessThanEqualToRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn column, DoubleColumn otherColumn)
    {
        return column.isLessThanOrEqualTo(otherColumn);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double checkValue)
    {
        // Inclusive comparison: with check value 10, rows holding 10.0 and 9.5 are selected and
        // 10.1 is not.
        return column.isLessThanOrEqualTo(checkValue);
    }
}
