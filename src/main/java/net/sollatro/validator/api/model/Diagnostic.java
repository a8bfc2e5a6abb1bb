package net.sollatro.validator.api.model;

import java.util.Map;
import java.util.Set;

/**
 * One finding of a rule on one record of a source, with the values of the rule's output
 * variables.
 */
public interface Diagnostic {

    enum Type {
        Error,
        Warning,
        Notice;

        /**
         * Matches the name ignoring case; null or an unknown name gives null.
         */
        public static Type fromString(String value) {
            for (Type type : values()) {
                // equalsIgnoreCase returns false for null, so no null check is needed.
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            // Callers must handle null, because an unknown name is not an error here.
            return null;
        }
    }

    String getId();

    String getMessage();

    String getDescription();

    String getCategory();

    Type getType();

    String getContext();

    long getTimestamp();

    SourceDetails getSourceDetails();

    DataDetails getDataDetails();

    Set<String> getVariables();

    String getVariable(String name);

    Map<String, String> getVariableValues();

    Set<String> getProperties();

    String getProperty(String name);

    Map<String, String> getPropertyValues();
}
