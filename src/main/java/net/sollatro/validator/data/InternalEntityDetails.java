/*
 * Holds the details a data source fills in for one source: its properties in an enum map, and its
 * variables by name, each with its own enum map of properties. A data source sets them through
 * setProperty and addVariable. Readers get strings back through the SourceDetails and
 * VariableDetails views. An absent property gives the caller's default at source level and null at
 * variable level.
 */
package net.sollatro.validator.data;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.VariableDetails;

/**
 * The details of one source as its data source fills them in: properties and, per variable,
 * the variable's own properties.
 */
public final class InternalEntityDetails implements SourceDetails {

    private final Map<Property, Object> properties = new EnumMap<>(Property.class);
    /**
     * Keeps variables in the order addVariable was called. Adding a name a second time replaces
     * the earlier variable but keeps its first position.
     */
    private final Map<String, Variable> variables = new LinkedHashMap<>();

    public void setProperty(Property property, Object value) {
        properties.put(property, value);
    }

    @Override
    public String getString(Property property) {
        return getString(property, null);
    }

    @Override
    public String getString(Property property, String defaultValue) {
        // Objects.toString turns any stored value into text, so a stored 12 comes back as "12".
        // The default is returned only when the property was never set or was set to null.
        return Objects.toString(properties.get(property), defaultValue);
    }

    @Override
    public VariableDetails getVariable(String name) {
        // Null for a name that was never added.
        return variables.get(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return variables.containsKey(name);
    }

    /**
     * Null values are left out, so hasProperty tells which properties the source format carries.
     */
    void addVariable(String name, Map<VariableDetails.Property, Object> variableProperties) {
        Variable variable = new Variable();
        variableProperties.forEach((k, v) -> {
            if (v != null) {
                variable.properties.put(k, v);
            }
        });
        variables.put(name, variable);
    }

    private static final class Variable implements VariableDetails {

        private final Map<Property, Object> properties = new EnumMap<>(Property.class);

        @Override
        public boolean hasProperty(Property property) {
            return properties.containsKey(property);
        }

        @Override
        public String getString(Property property) {
            // Unlike the source-level getString there is no default here. An absent property gives
            // null, the same as one dropped by addVariable because its value was null.
            return Objects.toString(properties.get(property), null);
        }
    }
}
