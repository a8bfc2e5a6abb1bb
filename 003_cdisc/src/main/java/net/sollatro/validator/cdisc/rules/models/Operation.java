package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A value computed from one variable of a domain before the check runs; checks refer to it by id.
 */
public final class Operation {

    @JsonProperty("id")
    private String id;

    @JsonProperty("domain")
    private String domain;

    @JsonProperty("name")
    private String name;

    @JsonProperty("operator")
    private String operator;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

}
