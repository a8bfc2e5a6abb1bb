package net.sollatro.validator.api.model;

/**
 * A rule bound to one domain.
 */
public interface RuleInstance extends RuleTemplate {

    /**
     * Name of the domain whose table this rule runs on.
     */
    String getDomain();

    String getContext();
}
