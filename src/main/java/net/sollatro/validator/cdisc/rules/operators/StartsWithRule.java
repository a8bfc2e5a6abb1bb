/*
 * Implements the starts_with operator that Rule.create maps here, testing each value with the
 * commons-lang StringUtils.startsWith method.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.Table;

public final class StartsWithRule
    extends StringPredicateRule
{
    StartsWithRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check, false);
    }

    @Override
    protected boolean test(String value, String checkValue)
    {
        // The test is case-sensitive: "ABC" starts with "AB" but not with "ab".
        return StringUtils.startsWith(value, checkValue);
    }
}
