/*
 * Supplies the strict less-than comparisons for DateComparisonRule. Numeric columns compare as
 * doubles, and text compares by character order through StringUtils.compare.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class DateLessThanRule extends DateComparisonRule
{
    DateLessThanRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right)
    {
        return left.isLessThan(right);
    }

    @Override
    protected Selection compareToOtherColumn(StringColumn left, StringColumn right)
    {
        // Equal strings give 0 and are excluded. "2021-03" < "2021-03-05" because a prefix sorts
        // before its extension.
        return left.eval((l, r) -> StringUtils.compare(l, r) < 0, right);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double value)
    {
        return column.isLessThan(value);
    }

    @Override
    protected Selection compareToValue(StringColumn column, String value)
    {
        // Selects cells strictly before the check value: with a check value of "2021", "2020" is
        // kept but "2021" itself is not.
        return column.eval((l) -> StringUtils.compare(l, value) < 0);
    }
}
