package net.sollatro.validator.api.model;

/**
 * Properties of one variable of a source, as far as the source format carries them.
 */
public interface VariableDetails {

    enum Property {
        Type,
        Length,
        Label,
        Format,
        FullFormat
    }

    /**
     * Lets callers tell an unset property apart before calling getString.
     */
    boolean hasProperty(Property property);

    /**
     * Null when the property is not set.
     */
    String getString(Property property);
}
