/*
 * Checks that Dataset-JSON files are read as data sources. Variables and their details come from
 * the items list and records from itemData, while the sequence item gives record ids. getRecords
 * consumes the records, so a second call on the same source is empty, and only a replica from
 * getSource(name, true) reads them again. The streaming reader is also checked for keeping group
 * fields with their group, and column names that are blank or repeated are rejected.
 */
package net.sollatro.validator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.VariableDetails;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dataset-JSON 1.0 files read through the source provider.
 */
class DatasetJsonSourceTest {

    @TempDir
    Path dir;

    @Test
    void readsVariablesDetailsAndRecords() throws InvalidDataException {
        // ITEMGROUPDATASEQ comes first and supplies each record's id. 120.50 tests decimal output,
        // and 3000000000 is beyond int range.
        Path file = TestData.write(dir.resolve("vs.json"), "{\"datasetJSONVersion\": \"1.0.0\", \"clinicalData\": {"
                + "\"studyOID\": \"S\", \"itemGroupData\": {\"IG.VS\": {\"records\": 2, \"name\": \"VS\", \"label\": \"Vital Signs\","
                + "\"items\": [{\"OID\": \"ITEMGROUPDATASEQ\", \"name\": \"ITEMGROUPDATASEQ\", \"type\": \"integer\"},"
                + "{\"OID\": \"IT.USUBJID\", \"name\": \"USUBJID\", \"label\": \"Subject\", \"type\": \"string\", \"length\": 8},"
                + "{\"OID\": \"IT.VSSTRESN\", \"name\": \"VSSTRESN\", \"label\": \"Result\", \"type\": \"float\", \"displayFormat\": \"BEST12.\"},"
                + "{\"OID\": \"IT.VSDT\", \"name\": \"VSDT\", \"type\": \"integer\", \"displayFormat\": \"DATE9.\"}],"
                + "\"itemData\": [[1, \"S1\", 120.50, 23011], [2, \"S2\", null, 3000000000]]}}}}");
        DataSource source = TestData.provider(file).getSource("VS");

        // The sequence item is not listed as a variable.
        assertEquals(List.of("USUBJID", "VSSTRESN", "VSDT"), List.copyOf(source.getVariables()));
        SourceDetails details = source.getDetails();
        assertEquals("Vital Signs", details.getString(SourceDetails.Property.DatasetLabel));
        // A string item becomes Char with its length; the numeric types below become Num.
        assertVariable(details.getVariable("USUBJID"), "Char", "8", "Subject", null, null);
        // The trailing dot of BEST12. is dropped: Format holds the name BEST and FullFormat holds
        // BEST12.
        assertVariable(details.getVariable("VSSTRESN"), "Num", null, "Result", "BEST", "BEST12");
        assertVariable(details.getVariable("VSDT"), "Num", null, null, "DATE", "DATE9");

        List<DataRecord> records = source.getRecords();
        // Ids come from ITEMGROUPDATASEQ, 1 and 2.
        assertEquals(List.of(1, 2), records.stream().map(r -> r.getDataDetails().getId()).collect(Collectors.toList()));
        assertEquals("S1", records.get(0).getValue("USUBJID").toString());
        // The trailing zero of 120.50 is not kept.
        assertEquals("120.5", records.get(0).getValue("VSSTRESN").toString());
        assertTrue(records.get(0).getValue("VSDT").isNumeric());
        // A JSON null gives a value that holds nothing.
        assertFalse(records.get(1).getValue("VSSTRESN").hasValue());
        // A number beyond int range is kept and printed in full.
        assertEquals("3000000000", records.get(1).getValue("VSDT").toString());
        // The sequence item, not being a variable, gives no value.
        assertFalse(records.get(0).getValue("ITEMGROUPDATASEQ").hasValue());
        // The first getRecords call already consumed both records.
        assertTrue(source.getRecords().isEmpty());
        assertFalse(source.hasRecords());
        // A replica reads the file again from its start.
        assertEquals(2, TestData.provider(file).getSource("VS", true).getRecords().size());
    }

    @Test
    void fieldsAfterItemDataStayWithTheirGroup() {
        // Group A puts "records" after itemData, and group B follows it; the count must not end
        // group A early or hide group B.
        String text = "{\"clinicalData\": {\"itemGroupData\": {"
                + "\"IG.A\": {\"name\": \"A\", \"items\": [{\"name\": \"X\"}], \"itemData\": [[1]], \"records\": 1},"
                + "\"IG.B\": {\"name\": \"B\", \"items\": [{\"name\": \"Y\"}], \"itemData\": [[2], [3]]}}}}";
        DatasetJsonReader reader = JacksonDatasetJsonReader.newInstance(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        List<String> groups = new ArrayList<>();
        // reader.read moves to the next item group and group.read moves to the next itemData row;
        // each returns false once its level is exhausted.
        while (reader.read()) {
            ItemGroupReader group = reader.getCurrent();
            int records = 0;
            while (group.read()) {
                records++;
            }
            groups.add(group.getItemGroup().getName() + " " + records);
        }

        assertEquals(List.of("A 1", "B 2"), groups);
    }

    /**
     * null stands for a property the file does not set.
     */
    private static void assertVariable(VariableDetails variable, String type, String length, String label, String format,
            String fullFormat) {
        assertEquals(type, variable.getString(VariableDetails.Property.Type));
        assertEquals(length, variable.getString(VariableDetails.Property.Length));
        assertEquals(label, variable.getString(VariableDetails.Property.Label));
        assertEquals(format, variable.getString(VariableDetails.Property.Format));
        assertEquals(fullFormat, variable.getString(VariableDetails.Property.FullFormat));
    }

    @Test
    void badColumnNamesAreRejected() throws IOException {
        // Rewriting the file turns the column name XX into a single space.
        Path blank = TestData.datasetJson(dir, "BLANK", "USUBJID XX", new Object[] {"S1", "x"});
        TestData.write(blank, Files.readString(blank).replace("\"name\": \"XX\"", "\"name\": \" \""));
        SourceProvider provider = TestData.provider(blank,
                TestData.datasetJson(dir, "DUP", "USUBJID USUBJID", new Object[] {"S1", "S1"}));

        // A duplicate name is only reported when the variables are first read, not when the
        // provider is built.
        InvalidDataException duplicate = assertThrows(InvalidDataException.class, () -> provider.getSource("DUP").getVariables());
        assertEquals(InvalidDataException.Codes.DuplicateVariable, duplicate.getCode());
        // The error stays for every later read.
        assertThrows(InvalidDataException.class, () -> provider.getSource("DUP").getRecords());
        // The file with a blank column name is not offered as a source at all.
        assertFalse(provider.containsSource("BLANK"));
    }
}
