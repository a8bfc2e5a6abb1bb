/*
 * The root object of one parsed YAML rule file. JsonProperty maps each title-case key to a field.
 * Collection fields start empty, are final and have no setters, so a missing key leaves an empty
 * list rather than null. Scalar and object fields stay null when absent, and keys with no field
 * are ignored by the parser's configuration.
 */
package net.sollatro.validator.cdisc.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public final class RuleDefinition {

    /**
     * Rule Type texts for the presence rules, to be compared against getRuleType. They must match
     * the YAML text exactly.
     */
    public static final String DOMAIN_PRESENCE_RULE_TYPE = "Domain Presence Check";
    public static final String VARIABLE_PRESENCE_RULE_TYPE = "Variable Presence";

    @JsonProperty("Authority")
    private Authority authority;

    /**
     * The root of the rule's check tree, which may be a single leaf check or a compound node.
     */
    @JsonProperty("Check")
    private Check check;

    @JsonProperty("Citations")
    private final List<Citation> citations = new ArrayList<>();

    @JsonProperty("Core")
    private Core core;

    @JsonProperty("Description")
    private String description;

    @JsonProperty("Match Datasets")
    private final List<MatchDataset> matchDatasets = new ArrayList<>();

    /**
     * Each entry names a column and an operator that OperationCheckBuilder turns into an
     * OperationCheck.
     */
    @JsonProperty("Operations")
    private final List<Operation> operations = new ArrayList<>();

    @JsonProperty("Outcome")
    private Outcome outcome;

    @JsonProperty("References")
    private final List<Reference> references = new ArrayList<>();

    @JsonProperty("Rule Type")
    private String ruleType;

    /**
     * The key is the plural "Scopes", but it maps to a single Scope object.
     */
    @JsonProperty("Scopes")
    private Scope scope;

    @JsonProperty("Sensitivity")
    private String sensitivity;

    @JsonProperty("Severity")
    private String severity;

    public Authority getAuthority() {
        return authority;
    }

    public void setAuthority(Authority authority) {
        this.authority = authority;
    }

    public Check getCheck() {
        return check;
    }

    public void setCheck(Check check) {
        this.check = check;
    }

    /**
     * Returns the live list, so adding to it changes this definition.
     */
    public List<Citation> getCitations() {
        return citations;
    }

    public Core getCore() {
        return core;
    }

    public void setCore(Core core) {
        this.core = core;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<MatchDataset> getMatchDatasets() {
        return matchDatasets;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public List<Reference> getReferences() {
        return references;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

}
