package net.sollatro.validator.api.model;

/**
 * Properties of one source and the details of its variables.
 */
public interface SourceDetails {

    enum Property {
        Name,
        Class,
        Label,
        DatasetLabel,
        FileSize
    }

    enum Reference {
        Data
    }

    /**
     * Null when the property is not set.
     */
    String getString(Property property);

    /**
     * Gives defaultValue where the one-argument form would give null.
     */
    String getString(Property property, String defaultValue);

    /**
     * Null when the source has no such variable.
     */
    VariableDetails getVariable(String name);

    boolean hasVariable(String name);
}
