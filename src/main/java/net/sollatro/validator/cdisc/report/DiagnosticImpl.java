/*
 * Builds one reported rule violation from a rule definition, the source and record it was found
 * in, and the variable values involved. Rule ID, category, message and description are read from
 * the rule on each call, and absent parts become empty strings. The message and description also
 * have each "--" replaced by the source's name. Variable values are copied once at construction.
 * Properties come back empty and context comes back null.
 */
package net.sollatro.validator.cdisc.report;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.sollatro.validator.api.model.DataDetails;
import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.cdisc.rules.models.Core;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

import org.apache.commons.lang3.StringUtils;

public final class DiagnosticImpl implements Diagnostic {

    private final RuleDefinition rule;
    private final SourceDetails sourceDetails;
    private final DataDetails dataDetails;
    /**
     * Creation time in epoch milliseconds, fixed when the diagnostic object is constructed.
     */
    private final long timestamp = System.currentTimeMillis();
    private final Map<String, String> valueLookup;

    public DiagnosticImpl(RuleDefinition rule, SourceDetails sourceDetails, DataDetails dataDetails, Map<String, String> values) {
        this.rule = rule;
        this.sourceDetails = sourceDetails;
        this.dataDetails = dataDetails;

        // Copies the caller's map in its iteration order and wraps it read-only, so later changes
        // to the original are not seen here and callers cannot alter the stored values. A null map
        // throws at this point.
        valueLookup = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public String getId() {
        return Optional.ofNullable(rule.getCore())
            .map(Core::getId)
            .orElse("");
    }

    @Override
    public String getMessage() {
        String message = Optional.ofNullable(rule.getOutcome())
            .map(Outcome::getMessage)
            .orElse("");

        // For example, a message "--SEQ is not unique" from a source named AE becomes "AESEQ is
        // not unique". A null source name leaves the text unchanged, because StringUtils.replace
        // returns the text as is when the replacement is null.
        return StringUtils.replace(message, "--", sourceDetails.getString(SourceDetails.Property.Name));
    }

    @Override
    public String getDescription() {
        String description = StringUtils.defaultString(rule.getDescription(), "");
        return StringUtils.replace(description, "--", sourceDetails.getString(SourceDetails.Property.Name));
    }

    @Override
    public String getCategory() {
        return StringUtils.defaultString(rule.getRuleType(), "");
    }

    @Override
    public Type getType() {
        return Type.fromString(rule.getSeverity());
    }

    @Override
    public String getContext() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public SourceDetails getSourceDetails() {
        return sourceDetails;
    }

    @Override
    public DataDetails getDataDetails() {
        return dataDetails;
    }

    @Override
    public Set<String> getVariables() {
        return valueLookup.keySet();
    }

    @Override
    public String getVariable(String variableName) {
        // Returns null for a name that was not in the supplied map.
        return valueLookup.get(variableName);
    }

    @Override
    public Map<String, String> getVariableValues() {
        return valueLookup;
    }

    @Override
    public Set<String> getProperties() {
        return Collections.emptySet();
    }

    @Override
    public String getProperty(String propertyName) {
        return null;
    }

    @Override
    public Map<String, String> getPropertyValues() {
        return Collections.emptyMap();
    }

}
