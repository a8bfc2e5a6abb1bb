package net.sollatro.validator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A read-only map from names to values, filled through its builder.
 */
public final class StringMap<T> {

    private final Map<String, T> values;

    private StringMap(Map<String, T> values) {
        this.values = values;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /**
     * Null for a name the map does not hold.
     */
    public T get(String name) {
        return values.get(name);
    }

    public static final class Builder<T> {

        private final Map<String, T> values = new HashMap<>();

        private Builder() {
        }

        public Builder<T> put(String name, T value) {
            // A repeated name replaces the value put earlier.
            values.put(name, value);
            return this;
        }

        public StringMap<T> build() {
            // Copies the builder's map, so later puts on this builder leave maps already built
            // unchanged.
            return new StringMap<>(new HashMap<>(values));
        }
    }
}
