/*
 * Supplies string equality and inequality to StringComparisonRule for str_equal_to,
 * str_not_equal_to and their case-insensitive forms, with both flags fixed by Rule.create. Rows
 * with missing values are already excluded by the caller.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class StringEqualToRule
    extends StringComparisonRule
{
    private final boolean caseInsensitive;
    private final boolean not;

    StringEqualToRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check,
        boolean caseInsensitive,
        boolean not)
    {
        super(instance, work, check);
        this.caseInsensitive = caseInsensitive;
        this.not = not;
    }

    @Override
    protected Selection compareToOtherColumn(StringColumn column, StringColumn otherColumn)
    {
        if(caseInsensitive)
        {
            // The negated case-insensitive form tests each row pair with the commons-lang
            // equalsIgnoreCase method and inverts the result, so "abc" beside "ABC" is not
            // selected.
            return not
                ? column.eval((s, t) -> !StringUtils.equalsIgnoreCase(s, t), otherColumn)
                : column.equalsIgnoreCase(otherColumn);
        }

        return not
            ? column.isNotEqualTo(otherColumn)
            : column.isEqualTo(otherColumn);
    }

    @Override
    protected Selection compareToValue(StringColumn column, String checkValue)
    {
        if(caseInsensitive)
        {
            return not
                ? column.eval(s -> !StringUtils.equalsIgnoreCase(s, checkValue))
                : column.equalsIgnoreCase(checkValue);
        }

        // This path is case-sensitive, so "abc" against the check value "ABC" counts as not equal.
        return not
            ? column.isNotEqualTo(checkValue)
            : column.isEqualTo(checkValue);
    }
}
