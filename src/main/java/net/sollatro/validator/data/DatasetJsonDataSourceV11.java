/*
 * Reads a Dataset-JSON file, either as one JSON document or in newline-delimited form, and exposes
 * it as a data source. test() loads the document metadata and checks that the columns are present,
 * named and unique. parseVariables() runs test() first and then turns each column into variable
 * metadata. parseRecords() reads rows in batches and maps each value to an entry through the
 * factory. All of these share the single reader, whose document gives the column order for every
 * row, and no column is filtered out by name.
 */
package net.sollatro.validator.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sollatro.drawsome.datasets.datasetjson.DatasetJsonException;
import net.sollatro.drawsome.datasets.datasetjson.jackson.v1_1.DatasetJsonReaderOptions;
import net.sollatro.drawsome.datasets.datasetjson.jackson.v1_1.JacksonDatasetJsonLineReader;
import net.sollatro.drawsome.datasets.datasetjson.jackson.v1_1.JacksonDatasetJsonReader;
import net.sollatro.drawsome.datasets.datasetjson.models.enums.DataType;
import net.sollatro.drawsome.datasets.datasetjson.models.v1_1.Column;
import net.sollatro.drawsome.datasets.datasetjson.models.v1_1.Document;
import net.sollatro.drawsome.datasets.datasetjson.v1_1.DatasetJsonReader;
import net.sollatro.drawsome.utils.ObjectSupport;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.util.StringMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatasetJsonDataSourceV11 extends AbstractDataSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatasetJsonDataSourceV11.class);

  private final DatasetJsonReader reader;

  /**
   * Kept so replicate() can reopen the file with the same kind of reader.
   */
  private final boolean isNewlineDelimited;

  public DatasetJsonDataSourceV11(
      SourceOptions options, DataEntryFactory factory, boolean isNewlineDelimited)
      throws InvalidDataException {
    super(options, factory, StandardCharsets.UTF_8);
    try {
      Path source = Paths.get(options.getSource());
      long bytesTotal = Files.size(source);
      entity.setProperty(SourceDetails.Property.FileSize, bytesTotal);
      // Target conversion is turned on for the reader, and getTypeName likewise gives the target
      // data type priority.
      DatasetJsonReaderOptions readerOptions =
          DatasetJsonReaderOptions.builder().setTargetConversionEnabled(true).build();
      this.reader =
          isNewlineDelimited
              ? JacksonDatasetJsonLineReader.newInstance(source, readerOptions)
              : JacksonDatasetJsonReader.newInstance(source, readerOptions);
      this.isNewlineDelimited = isNewlineDelimited;
    } catch (DatasetJsonException | IOException exception) {
      // A failure in sizing the file or building either reader becomes CannotParseSource, without
      // the cause attached.
      throw new InvalidDataException(
          InvalidDataException.Codes.CannotParseSource, "Failed to open the Dataset-JSON file.");
    }
  }

  @Override
  protected void parseVariables() throws InvalidDataException {
    // test() loads the metadata into the reader. When it fails, no variables are added and no
    // exception is raised here.
    if (!test()) {
      return;
    }
    Document document = reader.getDocument();
    assert document != null;
    setDatasetLabel(document);
    Set<String> variableNames = new HashSet<>();
    for (Column column : document.getColumns()) {
      String columnName = column.getName();
      if (StringUtils.isBlank(columnName)) {
        String message = "The Dataset-JSON contained a blank column name.";
        throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource, message);
      }
      // Set.add returns false on a repeat, so a second column with the same name fails the parse
      // with DuplicateVariable.
      if (!variableNames.add(columnName)) {
        String message = "The Dataset-JSON contained a duplicate column name.";
        throw new InvalidDataException(InvalidDataException.Codes.DuplicateVariable, message);
      }
      // A display format of "$CHAR20." gives the full format "$CHAR20" and the format "$CHAR".
      String fullFormat = FormatSupport.removeDot(column.getDisplayFormat());
      String format = FormatSupport.removeWidth(fullFormat);
      super.metadata.add(
          columnName,
          getTypeName(column.getDataType(), column.getTargetDataType()),
          column.getLength(),
          column.getLabel(),
          format,
          fullFormat);
    }
    if (variableNames.isEmpty()) {
      String message = "The Dataset-JSON did not have any columns.";
      throw new InvalidDataException(InvalidDataException.Codes.NoVariables, message);
    }
  }

  private void setDatasetLabel(Document document) {
    String label = document.getLabel();
    entity.setProperty(SourceDetails.Property.Label, label);
    entity.setProperty(SourceDetails.Property.DatasetLabel, label);
  }

  /**
   * The target type is tried first, and the declared data type is used only as a fallback. Data
   * type "string" with target "decimal" gives "Num", and when neither parses to a DataType the
   * result is "Char".
   */
  private static String getTypeName(String dataTypeString, String targetDataTypeString) {
    DataType dataType =
        ObjectSupport.getFirstNonNull(
            () -> DataType.parseIgnoreCase(targetDataTypeString),
            () -> DataType.parseIgnoreCase(dataTypeString));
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
  protected List<DataRecord> parseRecords(int recordCount) throws InvalidDataException {
    try {
      List<DataRecord> records = new ArrayList<>(recordCount);
      // Reads at most recordCount rows. With 100 requested and 40 left, 40 are returned and the
      // source is marked complete. A count of zero reads nothing and marks nothing.
      for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
        if (!reader.read()) {
          super.markComplete();
          return records;
        }
        Object[] data = reader.getCurrent();
        DataRecord record = parseRecord(data);
        records.add(record);
        super.next();
      }
      return records;
    } catch (DatasetJsonException exception) {
      // Reader errors during row reading become CannotParseSource with no message.
      throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource);
    }
  }

  private DataRecord parseRecord(Object[] data) {
    StringMap.Builder<DataEntry> values = StringMap.builder();
    // Values are matched to columns by position in the document's column list, so each row array
    // needs at least as many entries as there are columns.
    Document document = reader.getDocument();
    assert document != null;
    List<Column> columns = document.getColumns();
    int length = columns.size();
    for (int variableIndex = 0; variableIndex < length; variableIndex++) {
      Column column = columns.get(variableIndex);
      Object value = data[variableIndex];
      DataEntry entry = factory.create(value);
      values.put(column.getName(), entry);
    }
    return super.newRecord(values.build());
  }

  @Override
  public void close() {
    try {
      // Close failures are only logged, so close() never throws.
      reader.close();
    } catch (DatasetJsonException exception) {
      LOGGER.error("Unexpected IOException", exception);
    }
  }

  @Override
  public DataSource replicate() throws InvalidDataException {
    // Builds an independent source over the same file, starting again from the beginning with the
    // same options, factory and delimiting mode.
    return new DatasetJsonDataSourceV11(options, factory, isNewlineDelimited);
  }

  @Override
  public boolean test() {
    try {
      LOGGER.debug("Testing to see if we can extract the schema from the DatasetJson file");
      if (!reader.readMetadata()) {
        return false;
      }
      Document document = reader.getDocument();
      assert document != null;
      // A document with no columns fails the test here.
      int columnCount = document.getColumns().size();
      if (columnCount == 0) {
        return false;
      }
      boolean anyMissingName =
          document.getColumns().stream().anyMatch(i -> StringUtils.isBlank(i.getName()));
      if (anyMissingName) {
        return false;
      }
      // Collecting names into a set collapses repeats. Columns A, B, A give a set of two against a
      // count of three, so the test fails.
      Set<String> uniqueNames =
          document.getColumns().stream().map(Column::getName).collect(Collectors.toSet());
      return uniqueNames.size() == columnCount;
    } catch (Exception exception) {
      // Any exception, including a parse error, yields false rather than propagating.
      return false;
    }
  }
}
