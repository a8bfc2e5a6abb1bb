/*
 * Connects the SAS7BDAT source type to the data source. accepts() matches only Sas7bdatSourceType,
 * and provide() builds a new Sas7bdatDataSource for each call.
 */
package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

public final class Sas7bdatDataSourceProvider implements DataSourceProvider
{
    @Override
    public boolean accepts(SourceOptions.Type type)
    {
        try
        {
            Class<? extends SourceOptions.Type> typeClass = type.getClass();
            // The type is looked up again by its canonical name through this class's loader, so a
            // same-named type from another loader still matches; a name that cannot be resolved
            // gives false.
            Class<?> localClass = Class.forName(typeClass.getCanonicalName());

            return localClass.equals(Sas7bdatSourceType.class);
        }
        catch (ClassNotFoundException ex)
        {
            return false;
        }
    }

    @Override
    public DataSource provide(SourceOptions options, DataEntryFactory factory) throws InvalidDataException
    {
        return new Sas7bdatDataSource(options, factory);
    }
}
