/*
 * Checks that an .xlsx workbook is read as a data source from the sheet chosen by the DatasetSheet
 * property, given as a one-based position. With sheet 2 the reader uses LB, which follows the
 * Notes sheet, and sheet 3 points past the last sheet. The workbook helper writes a header row and
 * two data rows holding text, number, boolean, date and blank cells. The tests check how each kind
 * of cell becomes a value and that a missing sheet is rejected.
 */
package net.sollatro.validator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Excel .xlsx files read through the source provider, from the sheet named by DatasetSheet.
 */
class ExcelSourceTest {

    @TempDir
    Path dir;

    private Path workbook() throws IOException {
        Path file = dir.resolve("lb.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("Not data");
            Sheet sheet = workbook.createSheet("LB");
            // Excel stores a date as a number, and the date format on the cell marks it as a date.
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Row header = sheet.createRow(0);
            // The header leaves column F unwritten, so LBNAM is in column G.
            String[] names = {"USUBJID", " LBSTRESN ", "LBFAST", "LBDTC", "LBCOMM", null, "LBNAM"};
            for (int index = 0; index < names.length; index++) {
                if (names[index] != null) {
                    header.createCell(index).setCellValue(names[index]);
                }
            }
            // Row one leaves the comment blank and row two the date.
            Object[][] rows = {{"S1", 5.5, true, LocalDate.of(2024, 1, 10), null}, {"S2", 13.0, false, null, "ok"}};
            for (int index = 0; index < rows.length; index++) {
                Row row = sheet.createRow(index + 1);
                row.createCell(0).setCellValue((String) rows[index][0]);
                row.createCell(1).setCellValue((Double) rows[index][1]);
                row.createCell(2).setCellValue((Boolean) rows[index][2]);
                // The date cell is styled even when no date is set, so row two has a formatted but
                // empty cell.
                row.createCell(3).setCellStyle(dateStyle);
                if (rows[index][3] != null) {
                    row.getCell(3).setCellValue((LocalDate) rows[index][3]);
                }
                if (rows[index][4] != null) {
                    row.createCell(4).setCellValue((String) rows[index][4]);
                }
                // Column 6 is column G, under the LBNAM header.
                row.createCell(6).setCellValue("LAB" + (index + 1));
            }
            workbook.write(out);
        }
        return file;
    }

    private static SourceOptions options(Path file, String sheet) {
        return SourceOptions.builder().setSource(file.toString()).setProperty("DatasetSheet", sheet).build();
    }

    @Test
    void readsTheDatasetSheet() throws IOException, InvalidDataException {
        // DatasetSheet 2 selects LB, the second sheet.
        DataSource source = TestData.provider(options(workbook(), "2")).getSource("LB");

        // The padded name appears trimmed, and the unwritten column F gives no variable.
        assertEquals(List.of("USUBJID", "LBSTRESN", "LBFAST", "LBDTC", "LBCOMM", "LBNAM"), List.copyOf(source.getVariables()));
        List<DataRecord> records = source.getRecords();
        // Record ids are the sheet's row numbers, after the header row.
        assertEquals(List.of(2, 3), records.stream().map(r -> r.getDataDetails().getId()).collect(Collectors.toList()));
        DataRecord first = records.get(0);
        assertEquals("S1", first.getValue("USUBJID").toString());
        assertEquals("5.5", first.getValue("LBSTRESN").toString());
        // Booleans become Y and N.
        assertEquals("Y", first.getValue("LBFAST").toString());
        // A date cell is read as a date-time at midnight.
        assertEquals("2024-01-10T00:00:00", first.getValue("LBDTC").toString());
        // A cell that was never created gives no value.
        assertFalse(first.getValue("LBCOMM").hasValue());
        assertEquals("N", records.get(1).getValue("LBFAST").toString());
        assertFalse(records.get(1).getValue("LBDTC").hasValue());
        assertEquals("ok", records.get(1).getValue("LBCOMM").toString());
        assertEquals("LAB2", records.get(1).getValue("LBNAM").toString());
    }

    @Test
    void aMissingSheetIsRejected() throws IOException {
        SourceOptions options = options(workbook(), "3");
        // Building the source directly throws when the sheet number is past the last sheet.
        InvalidDataException exception = assertThrows(InvalidDataException.class,
                () -> new ExcelDataSource(options, new DataEntryFactory(new ValidationOptions(Collections.emptyMap()))));
        assertEquals(InvalidDataException.Codes.CannotParseSource, exception.getCode());
        // Through the provider, the same file is simply left out.
        assertFalse(TestData.provider(options).containsSource("LB"));
    }
}
