/*
 * Supplies the greater-or-equal comparisons for DateComparisonRule. Numeric columns use Tablesaw's
 * column comparisons, and text uses StringUtils.compare, which orders dates character by
 * character.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class DateGreaterThanEqualToRule extends DateComparisonRule
{
    DateGreaterThanEqualToRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right)
    {
        return left.isGreaterThanOrEqualTo(right);
    }

    @Override
    protected Selection compareToOtherColumn(StringColumn left, StringColumn right)
    {
        // Character order matches date order only when both values share a format. "2021-03-05" >=
        // "2021-02-28" because '3' > '2' at the first differing character, and equal strings pass.
        return left.eval((l, r) -> StringUtils.compare(l, r) >= 0, right);
    }

    @Override
    protected Selection compareToValue(DoubleColumn column, double value)
    {
        return column.isGreaterThanOrEqualTo(value);
    }

    @Override
    protected Selection compareToValue(StringColumn column, String value)
    {
        // The check value is the right operand, so cells equal to it are kept.
        return column.eval((l) -> StringUtils.compare(l, value) >= 0);
    }
}
