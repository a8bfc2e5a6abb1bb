package net.sollatro.validator.data;

import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.VariableDetails;
import net.sollatro.validator.cdisc.report.DataDetailsImpl;
import net.sollatro.validator.util.StringMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the file data sources. The name is the file's base name upper-cased ("dm.json" gives
 * "DM"). Variables are parsed once, before the first batch of records.
 */
public abstract class AbstractDataSource implements DataSource {

    /**
     * Records requested per getRecords call; the final batch can be shorter.
     */
    private static final int BATCH_SIZE = 1000;

    protected final SourceOptions options;
    protected final DataEntryFactory factory;
    protected final Charset charset;
    protected final InternalEntityDetails entity = new InternalEntityDetails();
    protected final Metadata metadata = new Metadata();

    private final String name;
    private boolean variablesParsed;
    private InvalidDataException variableError;
    private boolean complete;
    private int recordCount;

    protected AbstractDataSource(SourceOptions options, DataEntryFactory factory, Charset charset) {
        this.options = options;
        this.factory = factory;
        this.charset = charset;
        // Only the last path element is used, and only its final extension is removed:
        // "dm.v2.json" gives "DM.V2", while "dm" stays "DM".
        String fileName = Paths.get(options.getSource()).getFileName().toString();
        this.name = StringUtils.upperCase(StringUtils.substringBeforeLast(fileName, "."));
        entity.setProperty(SourceDetails.Property.Name, name);
    }

    protected abstract void parseVariables() throws InvalidDataException;

    /**
     * Reads up to recordCount records; calls markComplete once the file has no more.
     */
    protected abstract List<DataRecord> parseRecords(int recordCount) throws InvalidDataException;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InternalEntityDetails getDetails() {
        return entity;
    }

    @Override
    public Set<String> getVariables() throws InvalidDataException {
        // A failed parse is not retried, since the file has been read past its variables; every
        // later call gives the same error.
        if (!variablesParsed) {
            variablesParsed = true;
            try {
                parseVariables();
            } catch (InvalidDataException ex) {
                variableError = ex;
            }
        }
        if (variableError != null) {
            throw variableError;
        }
        // The view is read-only but live over the ordered set, so it lists variables in file
        // order.
        return Collections.unmodifiableSet(metadata.variables);
    }

    @Override
    public boolean hasRecords() {
        // Reports only whether markComplete has been called; a true value does not promise that
        // the next batch holds records.
        return !complete;
    }

    @Override
    public List<DataRecord> getRecords() throws InvalidDataException {
        // Parses variables before any record and rethrows a stored variable error, so no records
        // are read from a file whose variables failed.
        getVariables();
        // Once complete, further calls return an empty list rather than asking the parser for
        // more.
        if (complete) {
            return Collections.emptyList();
        }
        return parseRecords(BATCH_SIZE);
    }

    protected void markComplete() {
        complete = true;
    }

    /**
     * Counts one record read.
     */
    protected void next() {
        recordCount++;
    }

    /**
     * The record id is the number of records counted by next so far, plus one.
     */
    protected DataRecord newRecord(StringMap<DataEntry> values) {
        // Ids start at 1 only when newRecord runs before next for each record; calling next first
        // numbers records from 2.
        return new DataRecord(values, new DataDetailsImpl(recordCount + 1));
    }

    /**
     * The variables in file order, each with its details in the entity.
     */
    protected final class Metadata {

        private final Set<String> variables = new LinkedHashSet<>();

        public void add(String variableName) {
            // Variables added this way get null for every property rather than having no entries.
            add(variableName, null, null, null, null, null);
        }

        public void add(String variableName, String type, Integer length, String label, String format,
                String fullFormat) {
            Map<VariableDetails.Property, Object> properties = new EnumMap<>(VariableDetails.Property.class);
            properties.put(VariableDetails.Property.Type, type);
            properties.put(VariableDetails.Property.Length, length);
            properties.put(VariableDetails.Property.Label, label);
            properties.put(VariableDetails.Property.Format, format);
            properties.put(VariableDetails.Property.FullFormat, fullFormat);
            // A repeated name keeps its first position in the set, while its new details are still
            // passed to the entity.
            variables.add(variableName);
            entity.addVariable(variableName, properties);
        }
    }
}
