/*
 * Builds test inputs on disk and in memory. datasetJson writes one item group whose first column
 * is a sequence counted from 1, and write creates any missing parent folders. The provider helpers
 * turn file paths into source options and open them through SourceProvider with empty validation
 * options, so a file that cannot be opened is only logged and left out. rule parses YAML text into
 * a rule definition.
 */
package net.sollatro.validator;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.cdisc.rules.RuleDefinitionParser;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.SourceProvider;

/**
 * Writes the small files the tests read: Dataset-JSON 1.0 datasets and YAML rules.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Writes dir/name.json. Columns are "NAME" (string) or "NAME:type"; rows hold the values in
     * column order, without the ITEMGROUPDATASEQ that is added in front.
     */
    public static Path datasetJson(Path dir, String name, String columns, Object[]... rows) {
        List<String> items = new ArrayList<>();
        // The sequence column is always listed first, so each row below gets its sequence value
        // put in front of its own values.
        items.add("{\"OID\": \"ITEMGROUPDATASEQ\", \"name\": \"ITEMGROUPDATASEQ\", \"type\": \"integer\"}");
        for (String column : columns.split(" ")) {
            // "AGE:integer" gives the name AGE and the type integer, while "USUBJID" alone
            // defaults to string; any text after a second colon is ignored.
            String[] parts = column.split(":");
            String type = parts.length > 1 ? parts[1] : "string";
            items.add("{\"OID\": \"IT." + parts[0] + "\", \"name\": \"" + parts[0] + "\", \"type\": \"" + type + "\"}");
        }
        List<String> data = new ArrayList<>();
        for (int index = 0; index < rows.length; index++) {
            // Row index 0 becomes "[1, ...]". For the row {"S1", null} the line is [1, "S1",
            // null], because a null value prints as null.
            data.add("[" + (index + 1) + Arrays.stream(rows[index]).map(v -> ", " + json(v)).collect(Collectors.joining()) + "]");
        }
        // The records count is the number of rows, and the group key is "IG." followed by the
        // dataset name.
        String text = "{\"datasetJSONVersion\": \"1.0.0\", \"clinicalData\": {\"itemGroupData\": {\"IG." + name
                + "\": {\"records\": " + rows.length + ", \"name\": \"" + name + "\", \"label\": \"" + name + "\",\n\"items\": ["
                + String.join(",\n", items) + "],\n\"itemData\": [" + String.join(",\n", data) + "]}}}}";
        // The file name is the dataset name in lower case, so LB is written to lb.json.
        return write(dir.resolve(name.toLowerCase() + ".json"), text);
    }

    private static String json(Object value) {
        // Strings are wrapped in quotes with no escaping. Numbers, booleans and null go through
        // String.valueOf, so null becomes JSON null.
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    public static Path write(Path path, String text) {
        try {
            Files.createDirectories(path.getParent());
            // Files.writeString returns the path it wrote, so callers get back the file they
            // passed in.
            return Files.writeString(path, text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static SourceOptions source(Path file) {
        return SourceOptions.builder().setSource(file.toString()).build();
    }

    public static SourceProvider provider(Path... files) {
        return provider(Arrays.stream(files).map(TestData::source).toArray(SourceOptions[]::new));
    }

    public static SourceProvider provider(SourceOptions... options) {
        // Each call builds its own provider and factory, so sources opened for one test are not
        // shared with another.
        SourceProvider provider = new SourceProvider(new DataEntryFactory(new ValidationOptions(Collections.emptyMap())));
        provider.add(List.of(options));
        return provider;
    }

    public static RuleDefinition rule(String yaml) {
        try {
            return RuleDefinitionParser.newInstance().parse(new StringReader(yaml));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
