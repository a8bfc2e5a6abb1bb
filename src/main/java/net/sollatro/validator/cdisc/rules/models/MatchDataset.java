package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Another dataset joined to the rule's domain on the listed keys.
 */
public final class MatchDataset {

    @JsonProperty("Name")
    private String name;

    /**
     * Starts empty when the key is absent, so a rule without keys gives an empty list, never null.
     */
    @JsonProperty("Keys")
    private final List<String> keys = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<String> getKeys() {
        return keys;
    }

}
