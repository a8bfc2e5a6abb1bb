/*
 * Binds one rule definition to one domain of a source provider and holds the state used while
 * checking that rule there. The constructor reads the domain's source details once. The data table
 * is attached later through setTable, and operation checks are registered with addOperation and
 * found again by id.
 */
package net.sollatro.validator.cdisc;

import java.util.HashMap;
import java.util.Map;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.cdisc.rules.OperationCheck;
import net.sollatro.validator.cdisc.rules.models.Reference;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.cdisc.rules.models.RuleIdentifier;
import net.sollatro.validator.cdisc.sources.SourceData;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.SourceProvider;

import tech.tablesaw.api.Table;

public final class CoreRuleInstance {
    private final RuleDefinition rule;
    private final String domainName;
    private final SourceDetails sourceDetails;
    private final SourceProvider provider;
    /**
     * Keyed by each check's getId value; adding a second check with the same id replaces the
     * first.
     */
    private final Map<String, OperationCheck> operationLookup = new HashMap<>();
    private Table table;

    public CoreRuleInstance(RuleDefinition rule, String domainName, SourceProvider provider) {
        this.rule = rule;
        this.domainName = domainName;

        // The source is fetched here so its details stay fixed for the life of the instance; the
        // provider is kept for later lookups.
        DataSource source = provider.getSource(domainName);
        sourceDetails = source.getDetails();
        this.provider = provider;
    }

    public String getDomainName() {
        return domainName;
    }

    public SourceDetails getSourceDetails() {
        return sourceDetails;
    }

    /**
     * Returns null until setTable has been given a table; otherwise each call builds a new
     * SourceData over the current table.
     */
    public SourceData getSourceData() {
        if (table == null) {
            return null;
        }
        return new SourceData(domainName, sourceDetails, table);
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public SourceProvider getSourceProvider() {
        return provider;
    }

    /**
     * Uses only the first reference's identifier; a rule with no references yields null.
     */
    public String getRuleId() {
        return rule.getReferences().stream()
                .map(Reference::getRuleIdentifier)
                .map(RuleIdentifier::getId)
                .findFirst()
                .orElse(null);
    }

    public RuleDefinition getRule() {
        return rule;
    }

    public boolean isOperationName(String id) {
        return operationLookup.containsKey(id);
    }

    public OperationCheck getOperationCheck(String id) {
        return operationLookup.get(id);
    }

    public void addOperation(OperationCheck operation) {
        operationLookup.put(operation.getId(), operation);
    }
}
