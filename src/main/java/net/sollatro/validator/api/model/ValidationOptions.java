/*
 * Read-only named settings, copied on construction so later changes to the caller's map do not
 * show.
 */
package net.sollatro.validator.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings of a validation run, such as "Engine.ThreadCount".
 */
public final class ValidationOptions {

    private final Map<String, String> properties;

    public ValidationOptions(Map<String, String> properties) {
        this.properties = new HashMap<>(properties);
    }

    /**
     * True also for a key mapped to null, where getProperty still gives null.
     */
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}
