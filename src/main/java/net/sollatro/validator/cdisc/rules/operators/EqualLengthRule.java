/*
 * Equal-length test for StringLengthComparisonRule: the two int lengths passed in must match, so 4
 * and 4 pass while 4 and 5 fail.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.Table;

public final class EqualLengthRule extends StringLengthComparisonRule
{
    EqualLengthRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected boolean test(int left, int right)
    {
        // use "==" rather than "equals()"
        return left == right;
    }
}
