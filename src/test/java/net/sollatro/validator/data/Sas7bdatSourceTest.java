/*
 * Reads the iris .sas7bdat test resource through the source provider and checks variable names,
 * types and formats, record values and ids. A path to a file that does not exist gives no source.
 * The records can be read once per source, so a second call returns nothing.
 */
package net.sollatro.validator.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.model.VariableDetails;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SAS-produced .sas7bdat file (iris) read through the source provider.
 */
class Sas7bdatSourceTest {

    @TempDir
    Path dir;

    @Test
    void readsVariablesFormatsAndRecords() throws InvalidDataException {
        // Source names are the file names in upper case, so iris.sas7bdat is IRIS and
        // missing.sas7bdat would be MISSING.
        SourceProvider provider = TestData.provider(Paths.get("src/test/resources/iris.sas7bdat"),
                dir.resolve("missing.sas7bdat"));
        assertFalse(provider.containsSource("MISSING"));
        DataSource source = provider.getSource("IRIS");

        assertEquals(List.of("Sepal_Length", "Sepal_Width", "Petal_Length", "Petal_Width", "Species"),
                List.copyOf(source.getVariables()));
        VariableDetails length = source.getDetails().getVariable("Sepal_Length");
        assertEquals("Num", length.getString(VariableDetails.Property.Type));
        assertEquals("BEST", length.getString(VariableDetails.Property.Format));
        assertEquals("BEST12", length.getString(VariableDetails.Property.FullFormat));
        VariableDetails species = source.getDetails().getVariable("Species");
        assertEquals("Char", species.getString(VariableDetails.Property.Type));
        // A character format keeps its $ prefix.
        assertEquals("$6", species.getString(VariableDetails.Property.FullFormat));

        List<DataRecord> records = source.getRecords();
        assertEquals(150, records.size());
        DataRecord second = records.get(1);
        // Ids count from 1, so the second record has id 2.
        assertEquals(2, second.getDataDetails().getId());
        assertTrue(second.getValue("Sepal_Length").isNumeric());
        assertEquals("4.9", second.getValue("Sepal_Length").toString());
        // A whole-number value prints without a decimal part.
        assertEquals("3", second.getValue("Sepal_Width").toString());
        assertEquals("setosa", second.getValue("Species").toString());
        // The first getRecords call consumed all 150 records.
        assertTrue(source.getRecords().isEmpty());
        assertFalse(source.hasRecords());
    }
}
