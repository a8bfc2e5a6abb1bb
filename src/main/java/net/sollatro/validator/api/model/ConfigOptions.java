package net.sollatro.validator.api.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a validation run: define.xml paths and named properties such as
 * "RuleDirectory".
 */
public final class ConfigOptions {

    private final List<String> configs;
    private final Map<String, String> properties;

    public ConfigOptions(List<String> configs, Map<String, String> properties) {
        // List.copyOf rejects a null list or null elements, and later changes to the caller's list
        // are not seen.
        this.configs = List.copyOf(configs);
        // A HashMap copy, so the caller's map may be immutable. Null values are kept and read back
        // as unset.
        this.properties = new HashMap<>(properties);
    }

    public List<String> getConfigs() {
        return configs;
    }

    /**
     * Null when the property is not set.
     */
    public String getProperty(String name) {
        return properties.get(name);
    }
}
