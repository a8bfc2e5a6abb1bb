/*
 * Describes a single data record for diagnostics by its numeric ID. It always reports the Data
 * kind and has no key or name.
 */
package net.sollatro.validator.cdisc.report;

import net.sollatro.validator.api.model.DataDetails;

public final class DataDetailsImpl implements DataDetails {

    private final int recordId;

    public DataDetailsImpl(int recordId) {
        this.recordId = recordId;
    }

    @Override
    public int getId() {
        return recordId;
    }

    @Override
    public Info getInfo() {
        return Info.Data;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

}
