/*
 * Supplies the strict greater-than comparisons for DateComparisonRule, numerically for double
 * columns and by character order through StringUtils.compare for text.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class DateGreaterThanRule extends DateComparisonRule
{
    DateGreaterThanRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right)
    {
        return left.isGreaterThan(right);
    }

    @Override
    protected Selection compareToOtherColumn(StringColumn left, StringColumn right)
    {
        // Equal strings give 0 and fail. A prefix sorts before its extension, so "2021-03-05" >
        // "2021-03" holds.
        return left.eval((l, r) -> StringUtils.compare(l, r) > 0, right);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double value)
    {
        return column.isGreaterThan(value);
    }

    @Override
    protected Selection compareToValue(StringColumn column, String value)
    {
        // Selects cells strictly after the check value: with a check value of "2021", "2022" is
        // kept but "2021" itself is not.
        return column.eval((l) -> StringUtils.compare(l, value) > 0);
    }
}
