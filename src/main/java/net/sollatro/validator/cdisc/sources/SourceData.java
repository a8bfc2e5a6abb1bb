/*
 * Holds, in final fields, an imported table together with the domain name it was read under and
 * that source's details. WorkTableBuilder looks match datasets up by this domain name.
 */
package net.sollatro.validator.cdisc.sources;

import net.sollatro.validator.api.model.SourceDetails;

import tech.tablesaw.api.Table;

public final class SourceData {
    private final String domainName;
    private final SourceDetails details;
    private final Table table;

    public SourceData(final String domainName, final SourceDetails details, final Table table) {
        this.domainName = domainName;
        this.details = details;
        this.table = table;
    }

    public String getDomainName() {
        return domainName;
    }

    public SourceDetails getSourceDetails() {
        return details;
    }

    public Table getTable() {
        return table;
    }
}
