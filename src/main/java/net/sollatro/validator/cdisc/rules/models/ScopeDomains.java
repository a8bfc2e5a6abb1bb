package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The domains a rule applies to and those it skips; "ALL" stands for every domain.
 */
public final class ScopeDomains {

    /**
     * Both lists start empty when their key is absent; the JSON keys are "Include" and "Exclude".
     */
    @JsonProperty("Include")
    private final List<String> inclusions = new ArrayList<>();

    @JsonProperty("Exclude")
    private final List<String> exclusions = new ArrayList<>();

    public List<String> getInclusions() {
        return inclusions;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

}
