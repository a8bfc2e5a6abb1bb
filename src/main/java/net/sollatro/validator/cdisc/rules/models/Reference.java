/*
 * Maps a rule's reference to a standard from YAML. The title-case JsonProperty keys, including the
 * spaced "Rule Identifier", must match the file's keys exactly.
 */
package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a reference to a standard for a CDISC validation rule.
 * <br>
 */
public final class Reference {

    @JsonProperty("Origin")
    private String origin;

    /**
     * A nested object parsed as RuleIdentifier, and null when the key is missing.
     */
    @JsonProperty("Rule Identifier")
    private RuleIdentifier ruleIdentifier;

    @JsonProperty("Version")
    private String version;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public RuleIdentifier getRuleIdentifier() {
        return ruleIdentifier;
    }

    public void setRuleIdentifier(RuleIdentifier ruleIdentifier) {
        this.ruleIdentifier = ruleIdentifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
