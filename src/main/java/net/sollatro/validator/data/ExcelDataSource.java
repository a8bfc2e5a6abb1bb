/*
 * Reads one sheet of an Excel workbook as a record source for the AbstractDataSource base. The
 * constructor opens the file read-only and picks the sheet. parseVariables takes the first row as
 * variable names and remembers each name's column. parseRecords then turns each later row into a
 * record of typed entries. Both methods share one row iterator, so parseVariables must run first
 * and each row is read once. entryFromCell converts every cell. close releases the workbook, and
 * replicate opens a fresh one from the same options.
 */
package net.sollatro.validator.data;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.util.StringMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Our implementation of a Excel data source based on the POI library.
 *
 * <p>Variables are expected in the first row of the data sheet.</p>
 */
public final class ExcelDataSource extends AbstractDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelDataSource.class);
    /**
     * SimpleDateFormat holds mutable state and is not thread-safe, so each thread gets its own
     * instance; dates come out as year-month-day, a 'T', then 24-hour time to the second, with no
     * zone.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    );

    private final Workbook workbook;
    /**
     * Shared cursor over the sheet's existing rows; reading the header in parseVariables advances
     * it, so records start at the row after.
     */
    private final Iterator<Row> rowIterator;
    private final Sheet dataSheet;
    /**
     * The sheet column of each variable, in variable order; a header may leave columns unwritten.
     */
    private final List<Integer> columnIndexes = new ArrayList<>();

    public ExcelDataSource(SourceOptions options, DataEntryFactory factory)
            throws InvalidDataException {
        super(options, factory, StandardCharsets.UTF_8);

        File source = new File(options.getSource());
        // This check fails before any workbook is opened, so nothing needs closing here.
        if (!source.isFile() || !source.exists()) {
            handleInvalidData(InvalidDataException.Codes.MissingSource,
                    "The source file is missing or is not a file");
        }

        long bytesTotal = source.length();
        int dataSheetNum = 0;

        if (options.hasProperty("DatasetSheet")) {
            try {
                // The property is one-based: "2" selects index 1, the second sheet. A non-numeric
                // value is logged and its NumberFormatException reaches the caller.
                dataSheetNum = Integer.parseInt(options.getProperty("DatasetSheet")) - 1;
            } catch (NumberFormatException e) {
                LOGGER.error("Invalid DataTab parameter passed: " + options.getProperty("DatasetSheet"), e);
                throw e;
            }
        }

        // File.length is recorded as the source size in bytes.
        entity.setProperty(SourceDetails.Property.FileSize, bytesTotal);

        // Open the workbook read-only; close it again if anything fails afterwards.
        Workbook workbook = null;
        try {
            try {
                // The second argument is the password (none) and the third opens the file
                // read-only.
                workbook = WorkbookFactory.create(source, null, true);
                this.workbook = workbook;
                // With a single sheet and DatasetSheet "2", dataSheetNum is 1, and 1 <= 1 rejects
                // it.
                if (workbook.getNumberOfSheets() <= dataSheetNum) {
                    handleInvalidData(InvalidDataException.Codes.CannotParseSource,
                            "Excel file does not contain the specified sheet: " + dataSheetNum);
                }
                dataSheet = workbook.getSheetAt(dataSheetNum);
                rowIterator = dataSheet.rowIterator();
            } catch (IOException e) {
                // The IOException is wrapped as unchecked so the outer catch, which also sees
                // InvalidDataException, can close the workbook and rethrow either failure.
                throw new UncheckedIOException(e);
            }
        } catch (Exception e) {
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (IOException ioException) {
                LOGGER.error("Error closing Excel file after receiving another exception: ", ioException);
            }
            // Rethrows the original exception with its own type, checked or not.
            throw e;
        }
    }

    private void handleInvalidData(InvalidDataException.Codes code, String message)
            throws InvalidDataException {
        throw new InvalidDataException(code, message);
    }

    @Override
    protected List<DataRecord> parseRecords(int recordCount) throws InvalidDataException {
        List<DataRecord> records = new ArrayList<>(recordCount);
        Set<String> variables = super.getVariables();

        // Each call fills up to recordCount records; once the rows run out the source is marked
        // complete and a shorter list is returned.
        for (int i = 0; i < recordCount; i++) {
            if (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                super.next();

                StringMap.Builder<DataEntry> values = StringMap.builder();
                int index = 0;
                for (String variable : variables) {
                    // The index-th variable reads the column saved for it from the header, so with
                    // header cells in columns A and C the second variable reads column index 2,
                    // not 1; a cell absent from the row gives the null entry.
                    Cell cell = row.getCell(columnIndexes.get(index));
                    if (cell != null) {
                        values.put(variable, entryFromCell(cell, cell.getCellType()));
                    } else {
                        values.put(variable, DataEntry.NULL_ENTRY);
                    }
                    index++;
                }
                records.add(super.newRecord(values.build()));
            } else {
                super.markComplete();
            }
        }
        return records;
    }

    private DataEntry entryFromCell(Cell cell, CellType cellType) {
        switch (cellType) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    // A numeric cell with a date format becomes formatted text instead of a
                    // number.
                    return factory.create(DATE_FORMATTER.get().format(cell.getDateCellValue()));
                } else {
                    return factory.create(cell.getNumericCellValue());
                }
            case STRING:
                return factory.create(cell.getStringCellValue());
            case FORMULA:
                // Recurses on the type of the result Excel stored with the formula, without
                // evaluating the formula again.
                return entryFromCell(cell, cell.getCachedFormulaResultType());
            case BLANK:
                return DataEntry.NULL_ENTRY;
            case BOOLEAN:
                // A boolean becomes the text "Y" or "N".
                return factory.create(cell.getBooleanCellValue() ? "Y" : "N");
            case ERROR:
                return DataEntry.NULL_ENTRY;
            default:
                LOGGER.warn("Unknown Excel cell type {}", cellType);
                return DataEntry.NULL_ENTRY;
        }
    }

    @Override
    protected void parseVariables() throws InvalidDataException {
        if (rowIterator.hasNext()) {
            Row row = rowIterator.next();

            // A POI row iterates only over cells that exist, so gaps in the header are skipped and
            // their columns are never read.
            for (Cell cell : row) {
                // Read like a data cell, so a number or a formula in the header gives its text.
                String variableName = StringUtils.trim(entryFromCell(cell, cell.getCellType()).toString());
                super.metadata.add(variableName);
                columnIndexes.add(cell.getColumnIndex());
            }
        } else {
            throw new InvalidDataException(InvalidDataException.Codes.NoVariables,
                    "Could not find the first row to parse variables");
        }
    }

    @Override
    public void close() {
        try {
            // A failure to close is logged and then rethrown as unchecked.
            workbook.close();
        } catch (IOException e) {
            LOGGER.error("Error while attempting to close workbook", e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DataSource replicate() throws InvalidDataException {
        // Reopens the file with a new workbook and iterator, so the copy starts again at the
        // header, whatever this source's position is.
        return new ExcelDataSource(options, factory);
    }

    public boolean test() {
        // Only XSSF (.xlsx) workbooks pass; other formats that POI can open return false.
        if (!(workbook instanceof XSSFWorkbook)) {
            // We want XSSF
            return false;
        }

        try {
            LOGGER.debug("Testing to see if we can extract the schema from the XLSX file");
            // A separate iterator leaves the shared row cursor where it is; any exception counts
            // as a failed test, and getLastCellNum is -1 for a row with no cells.
            Iterator<Row> testIterator = dataSheet.rowIterator();
            if (!testIterator.hasNext()) {
                return false;
            }
            Row headerRow = testIterator.next();

            // The header row must contain at least one cell
            return headerRow.getLastCellNum() > 0;
        } catch (Exception exception) {
            return false;
        }
    }

}
