/*
 * Supplies the less-or-equal comparisons for DateComparisonRule, with Tablesaw comparisons on
 * double columns and StringUtils.compare ordering for text.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class DateLessThanEqualToRule extends DateComparisonRule
{
    DateLessThanEqualToRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right)
    {
        return left.isLessThanOrEqualTo(right);
    }

    @Override
    protected Selection compareToOtherColumn(StringColumn left, StringColumn right)
    {
        // Pairs left and right cells row by row. "2020-12-31" <= "2021-01-01" because '0' < '1' at
        // the fourth character.
        return left.eval((l, r) -> StringUtils.compare(l, r) <= 0, right);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double value)
    {
        return column.isLessThanOrEqualTo(value);
    }

    @Override
    protected Selection compareToValue(StringColumn column, String value)
    {
        // Cells equal to the check value are included, as are cells that come before it in
        // character order.
        return column.eval((l) -> StringUtils.compare(l, value) <= 0);
    }
}
