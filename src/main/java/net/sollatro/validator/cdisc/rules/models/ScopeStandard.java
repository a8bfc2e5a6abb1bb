package net.sollatro.validator.cdisc.rules.models;

/**
 * A standard a rule applies to; bound from the rule file but not read.
 */
public final class ScopeStandard {

}
