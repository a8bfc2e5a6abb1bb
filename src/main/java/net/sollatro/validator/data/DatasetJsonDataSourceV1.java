/*
 * Reads a Dataset-JSON file through a streaming reader and exposes it as a data source. test()
 * advances to the first item group and checks its metadata. parseVariables() turns that group's
 * columns into variable metadata. parseRecords() pulls rows in batches and converts each value to
 * an entry through the factory. The item group reader that test() finds is shared state:
 * parseVariables() calls test() itself when it holds no group reader yet, and parseRecords()
 * treats a missing one as the end of data. The ITEMGROUPDATASEQ column is left out of both the
 * metadata and the records.
 */
package net.sollatro.validator.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.data.models.Item;
import net.sollatro.validator.data.models.ItemGroup;
import net.sollatro.validator.data.models.enums.DataType;
import net.sollatro.validator.util.StringMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatasetJsonDataSourceV1 extends AbstractDataSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatasetJsonDataSourceV1.class);

  private final DatasetJsonReader reader;

  /**
   * Set by test() once the reader reaches the first item group. It stays null when the file has
   * none, and parseRecords then returns an empty batch and marks the source complete.
   */
  private ItemGroupReader itemGroupReader;

  public DatasetJsonDataSourceV1(SourceOptions options, DataEntryFactory factory)
          throws InvalidDataException {
    super(options, factory, StandardCharsets.UTF_8);
    try {
      Path source = Paths.get(options.getSource());
      // The file size is recorded before the reader is created. A failure in sizing the file,
      // opening it or building the reader becomes CannotParseSource, without the cause attached.
      long bytesTotal = Files.size(source);
      entity.setProperty(SourceDetails.Property.FileSize, bytesTotal);
      InputStream inputStream = Files.newInputStream(source);
      this.reader = JacksonDatasetJsonReader.newInstance(inputStream);
    } catch (DatasetJsonException | IOException exception) {
      throw new InvalidDataException(
          InvalidDataException.Codes.CannotParseSource, "Failed to open the Dataset-JSON file.");
    }
  }

  @Override
  protected void parseVariables() throws InvalidDataException {
    if (itemGroupReader == null && !test()) {
      return;
    }
    ItemGroup itemGroup = itemGroupReader.getItemGroup();
    assert itemGroup != null;
    setDatasetLabel(itemGroup);
    Set<String> variableNames = new HashSet<>();
    for (Item column : itemGroup.getItems()) {
      String columnName = column.getName();
      if (StringUtils.isBlank(columnName)) {
        String message = "The Dataset-JSON contained a blank column name.";
        throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource, message);
      }
      // Set.add returns false on a repeat, so the second occurrence of any name fails the whole
      // parse.
      if (!variableNames.add(columnName)) {
        String message = "The Dataset-JSON contained a duplicate column name.";
        throw new InvalidDataException(InvalidDataException.Codes.DuplicateVariable, message);
      }
      // The sequence column has already been added to variableNames, so it takes part in the
      // duplicate check but gets no metadata entry.
      if ("ITEMGROUPDATASEQ".equals(columnName)) {
        continue;
      }
      // A display format of "DATE9." gives the full format "DATE9" and the format "DATE".
      String fullFormat = FormatSupport.removeDot(column.getDisplayFormat());
      String format = FormatSupport.removeWidth(fullFormat);
      super.metadata.add(
          columnName,
          getTypeName(column.getType()),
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

  /**
   * The same group label is stored under both Label and DatasetLabel.
   */
  private void setDatasetLabel(ItemGroup itemGroup) {
    String label = itemGroup.getLabel();
    entity.setProperty(SourceDetails.Property.Label, label);
    entity.setProperty(SourceDetails.Property.DatasetLabel, label);
  }

  /**
   * Maps the numeric types to "Num" and everything else to "Char", including text that parses to
   * no DataType. For example, "integer" gives "Num" and "string" gives "Char".
   */
  private static String getTypeName(String type) {
    DataType dataType = DataType.parseIgnoreCase(type);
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
      // source is marked complete. A count of zero returns an empty list without reading or
      // marking.
      for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
        if (itemGroupReader == null || !itemGroupReader.read()) {
          super.markComplete();
          return records;
        }
        ItemGroup itemGroup = itemGroupReader.getItemGroup();
        assert itemGroup != null;
        Object[] data = itemGroupReader.getCurrent();
        DataRecord record = parseRecord(itemGroup, data);
        records.add(record);
        super.next();
      }
      return records;
    } catch (DatasetJsonException exception) {
      // Reader errors during row reading become CannotParseSource with no message.
      throw new InvalidDataException(InvalidDataException.Codes.CannotParseSource);
    }
  }

  private DataRecord parseRecord(ItemGroup itemGroup, Object[] data) {
    StringMap.Builder<DataEntry> values = StringMap.builder();
    List<Item> columns = itemGroup.getItems();
    int length = columns.size();
    for (int variableIndex = 0; variableIndex < length; variableIndex++) {
      Item column = columns.get(variableIndex);
      if ("ITEMGROUPDATASEQ".equals(column.getName())) {
        continue;
      }
      // Indexes data by the column's position among all items, including the skipped sequence
      // column, so each value stays aligned with its column.
      Object value = data[variableIndex];
      DataEntry entry = factory.create(value);
      values.put(column.getName(), entry);
    }
    return super.newRecord(values.build());
  }

  @Override
  public void close() {
    // Close failures are only logged, so close() never throws.
    try {
      reader.close();
    } catch (DatasetJsonException exception) {
      LOGGER.error("Unexpected IOException", exception);
    }
  }

  @Override
  public DataSource replicate() throws InvalidDataException {
    // Builds an independent source that reopens the file from the start with the same options and
    // factory.
    return new DatasetJsonDataSourceV1(options, factory);
  }

  @Override
  public boolean test() {
    try {
      LOGGER.debug("Testing to see if we can extract the schema from the DatasetJson file");
      if (!reader.read()) {
        return false;
      }
      itemGroupReader = reader.getCurrent();
      assert itemGroupReader != null;
      if (!itemGroupReader.readMetadata()) {
        return false;
      }
      ItemGroup itemGroup = itemGroupReader.getItemGroup();
      assert itemGroup != null;
      boolean anyMissingName =
          itemGroup.getItems().stream().anyMatch(i -> StringUtils.isBlank(i.getName()));
      if (anyMissingName) {
        return false;
      }
      // Passes only when at least one column besides ITEMGROUPDATASEQ exists. Any exception,
      // including a parse error, yields false.
      return itemGroup.getItems().stream()
          .anyMatch(i -> !"ITEMGROUPDATASEQ".equals(i.getName()));
    } catch (Exception exception) {
      return false;
    }
  }
}
