package net.sollatro.validator.cdisc.rules.models;

/**
 * The organisation behind a rule; bound from the rule file but not read.
 */
public final class Authority {

}
