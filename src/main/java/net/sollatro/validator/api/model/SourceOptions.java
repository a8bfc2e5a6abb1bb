package net.sollatro.validator.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * One source file to validate, the type that claimed it and its named properties, such as
 * "DatasetSheet" for Excel files.
 */
public final class SourceOptions {

    /**
     * A source file type, found through {@link ServiceLoader}; it claims a file by its extension
     * and may adjust the builder while doing so.
     */
    public interface Type {
        /**
         * The extension is the text after the last dot, or empty when there is none. Returning
         * true claims the file and ends the search.
         */
        boolean tryModify(String extension, Builder builder);
    }

    private final String source;
    private final Type type;
    private final Map<String, String> properties;

    private SourceOptions(String source, Type type, Map<String, String> properties) {
        this.source = source;
        this.type = type;
        // The property map is stored as given; build always passes a fresh copy.
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSource() {
        return source;
    }

    /**
     * Null when no known type claims the file.
     */
    public Type getType() {
        return type;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public static final class Builder {

        private String source;
        private final Map<String, String> properties = new HashMap<>();

        private Builder() {
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setProperty(String name, String value) {
            properties.put(name, value);
            return this;
        }

        /**
         * The first type that claims the source path's extension wins.
         */
        public SourceOptions build() {
            // substringAfterLast gives an empty string when the path has no dot, and null when no
            // source was set.
            String extension = StringUtils.substringAfterLast(source, ".");
            // A new ServiceLoader is created on every build. When two types claim one extension,
            // the loader's iteration order decides which wins.
            for (Type type : ServiceLoader.load(Type.class)) {
                if (type.tryModify(extension, this)) {
                    // Properties are copied after tryModify, so properties the type sets are
                    // included, and later builder changes do not reach the built options.
                    return new SourceOptions(source, type, new HashMap<>(properties));
                }
            }
            return new SourceOptions(source, null, new HashMap<>(properties));
        }
    }
}
