/*
 * Tests whether a cell's text contains the compared text and passes the not flag on to
 * StringPredicateRule.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.BiPredicate;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.Table;

public final class ContainsRule extends StringPredicateRule
{
    private final BiPredicate<String, String> predicate;

    ContainsRule(CoreRuleInstance instance, Table work, CheckItem check, boolean caseInsensitive, boolean not)
    {
        super(instance, work, check, not);

        // The predicate is fixed once, here. With caseInsensitive, "Abc" contains "aB"; without
        // it, it doesn't.
        this.predicate = caseInsensitive ? StringUtils::containsIgnoreCase : StringUtils::contains;
    }

    @Override
    protected boolean test(String left, String right)
    {
        return predicate.test(left, right);
    }
}
