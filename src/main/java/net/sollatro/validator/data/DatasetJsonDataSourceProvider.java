package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

/**
 * Accepts only DatasetJsonSourceType and builds a new DatasetJsonDataSourceV1 per request.
 */
public final class DatasetJsonDataSourceProvider implements DataSourceProvider {
    @Override
    public boolean accepts(final SourceOptions.Type type) {
        try {
            final Class<? extends SourceOptions.Type> typeClass = type.getClass();
            // Resolve the type by name through this class loader before comparing
            final Class<?> localClass = Class.forName(typeClass.getCanonicalName());

            return localClass.equals(DatasetJsonSourceType.class);
        } catch(ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public DataSource provide(final SourceOptions options, final DataEntryFactory factory) throws InvalidDataException {
        return new DatasetJsonDataSourceV1(options, factory);
    }
}
