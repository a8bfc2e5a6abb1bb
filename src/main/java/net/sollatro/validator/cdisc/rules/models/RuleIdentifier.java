package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The id a standard gives the rule, such as "CG0001".
 */
public final class RuleIdentifier {

    /**
     * Null when the rule file gives no "Id" for the identifier.
     */
    @JsonProperty("Id")
    private String id;

    public String getId() {
        return id;
    }

}
