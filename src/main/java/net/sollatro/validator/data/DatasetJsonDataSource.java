/*
 * Turns a Dataset-JSON file into records and column metadata for the base data source. The
 * constructor requires a regular file, records its size and wraps an input stream in a reader.
 * test() moves that reader to its first item group and reads the group's metadata, which sets the
 * itemGroupReader used by the parse methods. parseVariables runs test() itself when no item group
 * has been read yet. Columns named ITEMGROUPDATASEQ are left out of both the metadata and the
 * records.
 */
package net.sollatro.validator.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.data.models.Item;
import net.sollatro.validator.data.models.ItemGroup;
import net.sollatro.validator.data.models.enums.DataType;
import net.sollatro.validator.util.StringMap;
import net.sollatro.validator.util.Values;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatasetJsonDataSource extends AbstractDataSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetJsonDataSource.class);
    private final DatasetJsonReader reader;
    private ItemGroupReader itemGroupReader;

    public DatasetJsonDataSource(final SourceOptions options, final DataEntryFactory factory) throws InvalidDataException {
        super(options, factory, StandardCharsets.ISO_8859_1);
        final Path source = Paths.get(options.getSource());
        // A missing path or a directory is rejected with MissingSource before any stream is
        // opened.
        if (!Files.isRegularFile(source)) {
            LOGGER.debug("Failed to create source because {} does not exist", source);
            throw new InvalidDataException(InvalidDataException.Codes.MissingSource, "The source file is missing or is not a file");
        }

        try {
            final long bytesTotal = Files.size(source);
            entity.setProperty(SourceDetails.Property.FileSize, bytesTotal);
            // The stream is handed to the reader and is not kept here, so close() releases it only
            // through the reader.
            final InputStream inputStream = Files.newInputStream(source);
            this.reader = JacksonDatasetJsonReader.newInstance(inputStream);
        } catch (final IOException exception) {
            // A failure while reading the size or opening the file surfaces as an unchecked
            // exception, not as InvalidDataException.
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    protected void parseVariables() {
        // When test() has not run yet it is called here, and no metadata is added if it fails.
        if (itemGroupReader == null && !test()) {
            return;
        }

        setDatasetLabel();
        final ItemGroup itemGroup = itemGroupReader.getItemGroup();
        for (final Item column : itemGroup.getItems()) {
            if ("ITEMGROUPDATASEQ".equals(column.getName())) {
                continue;
            }

            // The declared type is reduced to Num or Char by getTypeName.
            super.metadata.add(
                column.getName(),
                getTypeName(column.getType()),
                column.getLength(),
                column.getLabel(),
                column.getDisplayFormat(),
                column.getDisplayFormat()
            );
        }
    }

    private void setDatasetLabel() {
        final ItemGroup itemGroup = itemGroupReader.getItemGroup();
        final String label = itemGroup.getLabel();
        entity.setProperty(SourceDetails.Property.Label, label);
        entity.setProperty(SourceDetails.Property.DatasetLabel, label);
    }

    /**
     * An unparseable type falls back to Char, and only the four numeric kinds give Num, so a type
     * parsed as INTEGER gives Num.
     */
    private static String getTypeName(final String type) {
        final DataType dataType = DataType.parseIgnoreCase(type);
        if (dataType == null) {
            return "Char";
        }

        switch (dataType) {
            case FLOAT:
            case DOUBLE:
            case INTEGER:
            case DECIMAL:
                return "Num";
            default:
                return "Char";
        }
    }

    @Override
    protected List<DataRecord> parseRecords(final int recordCount) throws InvalidDataException {
        try {
            // The list is sized for the requested count, but it holds fewer records when the data
            // ends early.
            final List<DataRecord> records = new ArrayList<>(recordCount);
            for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
                // The loop stops and the source is marked complete when there is no item group
                // reader or no further row.
                if (this.itemGroupReader == null || !itemGroupReader.read()) {
                    super.markComplete();
                    break;
                }

                final Object[] data = itemGroupReader.getCurrent();
                final DataRecord record = parseRecord(data);
                records.add(record);
                // The base position advances once for each record that is added.
                super.next();
            }
            return records;
        } catch (final DatasetJsonException exception) {
            // The cause is not passed on, so every reader error reaches callers as
            // CannotParseSource.
            throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource);
        }
    }

    /**
     * Takes a data entry and maps it to a {@link DataRecord}.
     *
     * @param data the data to use.
     * @return the record.
     */
    private DataRecord parseRecord(final Object[] data) {
        final StringMap.Builder<DataEntry> values = StringMap.builder();
        final ItemGroup itemGroup = itemGroupReader.getItemGroup();
        final List<Item> columns = itemGroup.getItems();
        final int length = columns.size();
        // The same index is used for the columns and the row array, so a skipped ITEMGROUPDATASEQ
        // column still uses up its slot. Rows must follow the order of getItems.
        for (int variableIndex = 0; variableIndex < length; variableIndex++) {
            final Item column = columns.get(variableIndex);
            if ("ITEMGROUPDATASEQ".equals(column.getName())) {
                continue;
            }

            final Object value = data[variableIndex];
            final DataEntry entry = prepareValue(value);
            values.put(column.getName(), entry);
        }

        return super.newRecord(values.build());
    }

    private DataEntry prepareValue(final Object value) {
        // Every Number becomes a rounded Double, so an Integer 3 is stored as 3.0.
        if (value instanceof Number) {
            final Number numericValue = (Number) value;
            final Double converted = convert(numericValue);
            return factory.create(converted);
        }

        // A null value stays null instead of becoming the text "null".
        final String converted = Objects.toString(value, null);
        return factory.create(converted);
    }

    /**
     * Converts the numeric value to a rounded double.
     *
     * @param numericValue the value to convert.
     * @return the rounded double value, or null for NaN.
     */
    private Double convert(final Number numericValue) {
        final double value = numericValue.doubleValue();
        // NaN maps to null. Other values are rounded with the factory's decimal count.
        return Double.isNaN(value) ? null : Double.valueOf(Values.round(value, super.factory.getDecimalCount()));
    }

    @Override
    public void close() {
        try {
            // Close errors are logged and not rethrown.
            this.reader.close();
        } catch (final DatasetJsonException exception) {
            LOGGER.error("Unexpected IOException", exception);
        }
    }

    @Override
    public DataSource replicate() throws InvalidDataException {
        // The copy opens a new reader on the same file, so it starts from the beginning with its
        // own state.
        return new DatasetJsonDataSource(options, factory);
    }

    @Override
    public boolean test() {
        try {
            LOGGER.debug("Testing to see if we can extract the schema from the DatasetJson file");
            // This call advances the reader. A false result means the file has no item group.
            if (!reader.read()) {
                return false;
            }

            this.itemGroupReader = reader.getCurrent();
            if (!itemGroupReader.readMetadata()) {
                return false;
            }

            // Reject schemas that contain columns with blank names
            final ItemGroup itemGroup = itemGroupReader.getItemGroup();
            final boolean anyMissingName = itemGroup.getItems()
                .stream()
                .anyMatch(i -> StringUtils.isBlank(i.getName()));
            if (anyMissingName) {
                return false;
            }

            // The schema passes only if at least one column other than ITEMGROUPDATASEQ remains.
            return itemGroup.getItems()
                .stream()
                .anyMatch(i -> !"ITEMGROUPDATASEQ".equals(i.getName()));
        } catch (final Exception exception) {
            // Any exception, including a parse error, makes the file count as unusable.
            return false;
        }
    }
}
