package net.sollatro.validator.data;

import net.sollatro.validator.api.model.DataDetails;
import net.sollatro.validator.util.StringMap;

/**
 * One record of a source: its values by variable name and its record id.
 */
public final class DataRecord {

    private final StringMap<DataEntry> values;
    private final DataDetails dataDetails;

    /**
     * Package-private, so records are built by the sources in this package. The value map is kept
     * as passed, not copied.
     */
    DataRecord(StringMap<DataEntry> values, DataDetails dataDetails) {
        this.values = values;
        this.dataDetails = dataDetails;
    }

    /**
     * A variable the record does not hold has no value.
     */
    public DataEntry getValue(String name) {
        DataEntry entry = values.get(name);
        return entry == null ? DataEntry.NULL_ENTRY : entry;
    }

    public DataDetails getDataDetails() {
        return dataDetails;
    }
}
