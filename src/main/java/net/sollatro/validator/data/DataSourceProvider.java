package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

/**
 * Creates the data sources of one source type; found through {@link java.util.ServiceLoader}.
 */
public interface DataSourceProvider {

    /**
     * A provider decides from the source type alone whether it can build a source.
     */
    boolean accepts(SourceOptions.Type type);

    DataSource provide(SourceOptions options, DataEntryFactory factory) throws InvalidDataException;
}
