/*
 * Case-sensitive suffix test for StringPredicateRule, built with not fixed at false. "ABC" ends
 * with "BC" but not with "bc".
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.Table;

public final class EndsWithRule extends StringPredicateRule
{
    EndsWithRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check, false);
    }

    @Override
    protected boolean test(String left, String right)
    {
        return StringUtils.endsWith(left, right);
    }
}
