/*
 * Maps a rule's Scopes block. Classes and domains are single nested objects that stay null when
 * absent, while standards is a list that starts empty and is filled in place.
 */
package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule scope definition.
 * <br>
 *
 */
public final class Scope {

    @JsonProperty("Classes")
    private ScopeClasses classes;

    @JsonProperty("Domains")
    private ScopeDomains domains;

    @JsonProperty("Standards")
    private final List<ScopeStandard> standards = new ArrayList<>();

    public ScopeClasses getClasses() {
        return classes;
    }

    public void setClasses(ScopeClasses classes) {
        this.classes = classes;
    }

    public ScopeDomains getDomains() {
        return domains;
    }

    public void setDomains(ScopeDomains domains) {
        this.domains = domains;
    }

    /**
     * Returns the live list, so adding to it changes this scope.
     */
    public List<ScopeStandard> getStandards() {
        return standards;
    }

}
