/*
 * Connects Excel reading to source selection: it claims option types that resolve to
 * ExcelSourceType and builds an ExcelDataSource for them.
 */
package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

public final class ExcelDataSourceProvider implements DataSourceProvider {

    @Override
    public boolean accepts(SourceOptions.Type type) {
        // Resolve the type's class by name in this class loader and compare it with ExcelSourceType.
        try {
            Class<? extends SourceOptions.Type> typeClass = type.getClass();
            // Class.forName loads through this class's loader, so a same-named type from another
            // loader still matches; an unknown name gives false.
            Class<?> localClass = Class.forName(typeClass.getCanonicalName());
            return localClass.equals(ExcelSourceType.class);
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @Override
    public DataSource provide(SourceOptions options, DataEntryFactory factory)
            throws InvalidDataException {
        return new ExcelDataSource(options, factory);
    }
}
