/*
 * Reads a SAS7BDAT file through the Parso reader, which works over a file stream opened in the
 * constructor and held until close(). parseVariables turns each column into a metadata entry and
 * stores the file label as the dataset label. parseRecords pulls rows in batches and turns each
 * one into a DataRecord keyed by column name. Numbers become Doubles rounded to the factory's
 * decimal count, and every other value becomes a string. The stream and reader belong to this
 * instance, and replicate() opens a fresh pair rather than sharing them.
 */
package net.sollatro.validator.data;

import com.epam.parso.Column;
import com.epam.parso.ColumnFormat;
import com.epam.parso.SasFileReader;
import com.epam.parso.date.OutputDateType;
import com.epam.parso.impl.SasFileReaderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.util.StringMap;
import net.sollatro.validator.util.Values;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Sas7bdatDataSource extends AbstractDataSource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Sas7bdatDataSource.class);

    private final InputStream inputStream;
    private final SasFileReader reader;

    /**
     * The file is checked before any stream is opened, so a missing path or a directory fails with
     * InvalidDataException and leaves nothing to close; an IOException while opening is rethrown
     * unchecked.
     */
    public Sas7bdatDataSource(SourceOptions options, DataEntryFactory factory) throws InvalidDataException
    {
        super(options, factory, StandardCharsets.ISO_8859_1);
        File source = new File(options.getSource());

        if (!source.isFile())
        {
            LOGGER.debug("Failed to create source because {} does not exist", source);
            throw new InvalidDataException(InvalidDataException.Codes.MissingSource, "The source file is missing or is not a file");
        }

        long bytesTotal = source.length();
        entity.setProperty(SourceDetails.Property.FileSize, bytesTotal);

        try
        {
            inputStream = new FileInputStream(source);
            try
            {
                // SAS_VALUE keeps dates as numeric SAS values, so they take the Number branch of
                // prepareValue like any other number.
                reader = new SasFileReaderImpl(inputStream, charset.name(), OutputDateType.SAS_VALUE);
            }
            catch (RuntimeException exception)
            {
                // A file the reader fails on never reaches close(), so its stream is closed here.
                inputStream.close();
                throw exception;
            }
        }
        catch (IOException exception)
        {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    protected void parseVariables()
    {
        setDatasetLabel();
        List<Column> columns = reader.getColumns();

        // Metadata entries are added in the reader's column order, the same order parseRecord
        // relies on to index row arrays.
        for (Column column : columns)
        {
            super.metadata.add(column.getName(),
                               getTypeName(column.getType()),
                               column.getLength(),
                               column.getLabel(),
                               column.getFormat().getName(),
                               getFullFormat(column.getFormat()));
        }
    }

    private void setDatasetLabel()
    {
        String label = reader.getSasFileProperties().getFileLabel();
        entity.setProperty(SourceDetails.Property.Label, label);
        entity.setProperty(SourceDetails.Property.DatasetLabel, label);
    }

    /**
     * Any Number subtype maps to "Num"; strings and every other type map to "Char".
     */
    private static String getTypeName(Class<?> type)
    {
        if (Number.class.isAssignableFrom(type))
        {
            return "Num";
        }

        return "Char";
    }

    /**
     * Joins the format name and width, so name "DATE" with width 9 gives "DATE9"; an empty name
     * stays empty whatever the width, and a width of 0 leaves the name alone.
     */
    private static String getFullFormat(ColumnFormat format)
    {
        String prefix = format.getName();

        if (!prefix.isEmpty() && format.getWidth() > 0)
        {
            prefix += format.getWidth();
        }

        return prefix;
    }

    @Override
    protected List<DataRecord> parseRecords(int recordCount) throws InvalidDataException
    {
        try
        {
            List<DataRecord> records = new ArrayList<>(recordCount);

            // At most recordCount rows are read per call; when readNext returns null the source is
            // marked complete and the shorter list, possibly empty, is returned.
            for (int recordIndex = 0; recordIndex < recordCount; recordIndex++)
            {
                Object[] data = reader.readNext();

                if (data == null)
                {
                    super.markComplete();
                    return records;
                }

                DataRecord record = parseRecord(data);
                records.add(record);
                super.next();
            }

            return records;
        }
        catch (IOException exception)
        {
            // The IOException's cause is not passed on, only the CannotParseSource code.
            throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource);
        }
    }

    private DataRecord parseRecord(Object[] data)
    {
        StringMap.Builder<DataEntry> values = StringMap.builder();
        List<Column> columns = reader.getColumns();

        int length = columns.size();

        // The row array is indexed by column position, so data[i] is taken to belong to
        // columns.get(i).
        for (int variableIndex = 0; variableIndex < length; variableIndex++)
        {
            Column column = columns.get(variableIndex);
            Object value = data[variableIndex];

            DataEntry entry = prepareValue(value);
            values.put(column.getName(), entry);
        }

        return super.newRecord(values.build());
    }

    private DataEntry prepareValue(Object value)
    {
        if (value instanceof Number)
        {
            Number numericValue = (Number) value;
            Double converted = convert(numericValue);

            return factory.create(converted);
        }

        String converted = Objects.toString(value, null);
        return factory.create(converted);
    }

    /**
     * A NaN becomes null so the entry is created as missing; any other value is rounded to the
     * factory's decimal count before boxing.
     */
    private Double convert(Number numericValue)
    {
        double value = numericValue.doubleValue();

        // NaN marks a missing numeric value
        return Double.isNaN(value)
               ? null
               : Double.valueOf(Values.round(value, super.factory.getDecimalCount()));
    }

    /**
     * A failure while closing is logged rather than thrown.
     */
    @Override
    public void close()
    {
        try
        {
            inputStream.close();
        }
        catch (IOException exception)
        {
            LOGGER.error("Unexpected IOException", exception);
        }
    }

    @Override
    public DataSource replicate() throws InvalidDataException
    {
        // The copy opens its own stream and reader, so it starts from the first row and does not
        // move this instance's read position.
        return new Sas7bdatDataSource(options, factory);
    }

    @Override
    public boolean test()
    {
        try
        {
            LOGGER.debug("Testing to see if we can extract the schema from the SAS7BDAT file");
            // The source counts as usable only when the reader reports at least one column; any
            // exception, including one from the reader, gives false.
            int size = reader.getColumns().size();

            return size != 0;
        }
        catch (Exception exception)
        {
            return false;
        }
    }
}
