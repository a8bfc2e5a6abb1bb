/*
 * Reads a data source into a Tablesaw table with one column per source variable, typed from the
 * variable's metadata, and an optional leading record number column. Records arrive in batches,
 * and each record becomes one row. A row's cells are first appended as missing and then
 * overwritten where the entry has a value. A numeric column that meets a non-numeric value is
 * swapped for a string column in both the table and the working column list. Any
 * InvalidDataException makes importSource return null.
 */
package net.sollatro.validator.cdisc.sources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.VariableDetails;
import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InvalidDataException;
import net.sollatro.validator.data.SourceProvider;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

public final class DatasetImporter {
    /**
     * Names the optional leading column that holds each record's id from its data details.
     */
    public static final String RECORD_NUMBER_COLUMN = "__record_number";
    
    private DatasetImporter() {
        // Do nothing
    }

    public static DatasetImporter newInstance() {
        return new DatasetImporter();
    }

    /**
     * Fetches the domain's source from the provider, passing replicate through, and imports it the
     * same way as the other overload.
     */
    public SourceData importSource(final SourceProvider provider, final String domainName,
                                   final boolean replicate, final boolean includeRecordNumber) {
        final DataSource source = provider.getSource(domainName, replicate);

        return importSource(source, includeRecordNumber);
    }

    public SourceData importSource(final DataSource source, final boolean includeRecordNumber) {
        try {
            final SourceDetails details = source.getDetails();
            final List<Column<?>> allColumns = new ArrayList<>();
            IntColumn recordNumberColumn = null;
            
            if (includeRecordNumber) {
                recordNumberColumn = IntColumn.create(RECORD_NUMBER_COLUMN);
                allColumns.add(recordNumberColumn);
            }

            // Variables typed "Num" start as double columns and any other type as string columns.
            // Variables without metadata or a type also start as doubles.
            final List<Column<?>> datasetColumns = source.getVariables().stream().<Column<?>>map(variableName -> {
                final VariableDetails variable = details.getVariable(variableName);

                if (variable != null && variable.hasProperty(VariableDetails.Property.Type)) {
                    String type = variable.getString(VariableDetails.Property.Type);

                    if ("Num".equals(type)) {
                        return DoubleColumn.create(variableName);
                    } else {
                        return StringColumn.create(variableName);
                    }
                } else {
                    // TODO: Log warning
                    return DoubleColumn.create(variableName);
                }
            }).collect(Collectors.toList());
            
            allColumns.addAll(datasetColumns);

            final Table table = Table.create(source.getName(), allColumns);

            // datasetColumns is passed instead of allColumns, so populateRow never touches the
            // record number column; populateTable fills that column separately.
            populateTable(source, recordNumberColumn, datasetColumns, table);

            return new SourceData(source.getName(), details, table);
        } catch (InvalidDataException exception) {
            return null;
        }
    }

    private void populateTable(final DataSource source, final IntColumn recordNumberColumn,
            final List<Column<?>> datasetColumns, final Table table) throws InvalidDataException {
        int rowIndex = 0;

        // rowIndex runs across all batches, so it always equals the index of the row about to be
        // added.
        while (source.hasRecords()) {
            for (DataRecord record : source.getRecords()) {
                if (recordNumberColumn != null) {
                    int recordNumber = record.getDataDetails().getId();

                    recordNumberColumn.append(recordNumber);
                }
                
                populateRow(datasetColumns, record, table, rowIndex);
                rowIndex++;
            }
        }
    }

    private void populateRow(final List<Column<?>> columns, final DataRecord record, final Table table, final int rowIndex) {
        // Pre-append newly added rows with missing values
        for (Column<?> column : columns) {
            // Every dataset column first grows by one missing cell. This makes rowIndex a valid
            // position for set and leaves entries without a value missing.
            column.appendMissing();
        }

        // TODO: Edge case here if the discovered variable is mixed or bigger (e.g. Stringy first, numeric later).
        for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
            Column<?> column = columns.get(columnIndex);
            String variable = column.name();
            DataEntry entry = record.getValue(variable);

            if (entry.hasValue()) {
                if (column instanceof DoubleColumn) {
                    DoubleColumn doubleColumn = (DoubleColumn)column;

                    if (entry.isNumeric()) {
                        BigDecimal value = (BigDecimal)entry.getValue();

                        doubleColumn.set(rowIndex, value.doubleValue());
                    } else {
                        // The converted column keeps earlier rows as text and receives this value.
                        // setName restores the variable name, which replaceColumn then uses to
                        // find the old column.
                        StringColumn stringColumn = castToStringColumn(column);

                        stringColumn.setName(column.name());
                        stringColumn.set(rowIndex, entry.toString());

                        table.replaceColumn(column.name(), stringColumn);
                        // Updating the list as well means later rows see a StringColumn and take
                        // the string branch.
                        columns.set(columnIndex, stringColumn);
                    }
                } else {
                    // Columns reaching this branch were created as StringColumns, so the cast
                    // returns the same object and set writes straight into the table.
                    final StringColumn stringColumn = castToStringColumn(column);

                    stringColumn.set(rowIndex, entry.toString());
                }
            }
        }
    }

    private static StringColumn castToStringColumn(final Column<?> column) {
        return column instanceof StringColumn ? (StringColumn)column : column.asStringColumn();
    }
}
