package net.sollatro.validator.cdisc.rules.models;

/**
 * A document a rule cites; bound from the rule file but not read.
 */
public final class Citation {

}
