/*
 * Presents one rule as applied to a domain, reading every answer afresh from the wrapped
 * instance's rule definition. A missing category, ID, description or message becomes an empty
 * string. The message is returned as stored, without the "--" substitution that DiagnosticImpl
 * performs, and context is always null.
 */
package net.sollatro.validator.cdisc.report;

import java.util.Optional;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleInstance;
import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.Core;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.Reference;
import net.sollatro.validator.cdisc.rules.models.RuleIdentifier;

import org.apache.commons.lang3.StringUtils;

public final class RuleInstanceImpl implements RuleInstance {

    private final CoreRuleInstance instance;

    public RuleInstanceImpl(CoreRuleInstance instance) {
        this.instance = instance;
    }

    @Override
    public String getDomain() {
        return instance.getDomainName();
    }

    @Override
    public String getContext() {
        return null;
    }

    @Override
    public String getCategory() {
        return StringUtils.defaultString(instance.getRule().getRuleType(), "");
    }

    @Override
    public String getId() {
        return Optional.ofNullable(instance.getRule().getCore())
            .map(Core::getId)
            .orElse("");
    }

    @Override
    public String getDescription() {
        return StringUtils.defaultString(instance.getRule().getDescription(), "");
    }

    @Override
    public String getMessage() {
        return Optional.ofNullable(instance.getRule().getOutcome())
            .map(Outcome::getMessage)
            .orElse("");
    }

    @Override
    public String getPublisherId() {
        // Joins the identifier ID of each reference, in list order, with ", ". References with IDs
        // A1 and B2 give "A1, B2", and an empty reference list gives an empty string.
        return instance.getRule().getReferences().stream()
            .map(Reference::getRuleIdentifier)
            .map(RuleIdentifier::getId)
            .collect(Collectors.joining(", "));
    }

    @Override
    public Diagnostic.Type getType() {
        // Uses the same severity-to-type mapping as DiagnosticImpl, so this instance and its
        // diagnostics agree on type.
        return Diagnostic.Type.fromString(instance.getRule().getSeverity());
    }

}
