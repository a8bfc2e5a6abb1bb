package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The rule's core section, which carries the rule id reported with each diagnostic.
 */
public final class Core {

    /**
     * Bound from the rule file's "Id" key; stays null when the key is absent.
     */
    @JsonProperty("Id")
    private String id;

    public String getId() {
        return id;
    }

}
