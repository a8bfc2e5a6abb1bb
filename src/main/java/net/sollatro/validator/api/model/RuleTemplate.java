package net.sollatro.validator.api.model;

/**
 * A rule as loaded, before it is bound to any domain.
 */
public interface RuleTemplate {

    String getId();

    String getCategory();

    String getDescription();

    String getMessage();

    String getPublisherId();

    /**
     * Severity of the rule's diagnostics; RuleMetrics can split counts by it.
     */
    Diagnostic.Type getType();
}
