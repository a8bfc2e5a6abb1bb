package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * What a rule reports: its message, where "--" stands for the domain name, and the variables whose
 * values go with each diagnostic.
 */
public final class Outcome {

    @JsonProperty("Message")
    private String message;

    /**
     * The JSON key contains a space, so it is named explicitly; the list starts empty when the key
     * is absent.
     */
    @JsonProperty("Output Variables")
    private final List<String> outputVariables = new ArrayList<>();

    public String getMessage() {
        return message;
    }

    public List<String> getOutputVariables() {
        return outputVariables;
    }

}
