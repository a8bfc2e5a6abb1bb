/*
 * Implements the shorter_than operator that Rule.create maps here, supplying the strict length
 * test to StringLengthComparisonRule.
 */
package net.sollatro.validator.cdisc.rules.operators;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.Table;

public final class ShorterThanRule
    extends StringLengthComparisonRule
{
    ShorterThanRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    protected boolean test(int columnLength, int checkValueLength)
    {
        // Strict test: a length of 3 against a check length of 3 fails, and a length of 2 passes.
        return columnLength < checkValueLength;
    }
}
