package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A value computed from one variable of a domain before the check runs; checks refer to it by id.
 */
public final class Operation {

    /**
     * Keys in this section are lower-case, unlike the capitalised keys the other rule models bind.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("name")
    private String name;

    /**
     * Kept as the raw text from the rule file; nothing in this class checks it.
     */
    @JsonProperty("operator")
    private String operator;

    public String getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

}
