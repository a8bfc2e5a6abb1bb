/*
 * Exposes a rule definition as a domain-independent template that gives the same answers as the
 * per-domain rule instance. A missing category, ID, description or message becomes an empty
 * string. Publisher IDs are the reference identifiers joined with ", ", and the severity text is
 * turned into a diagnostic type. Nothing is cached, so each call reads the wrapped definition
 * again.
 */
package net.sollatro.validator.cdisc.report;

import java.util.Optional;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleTemplate;
import net.sollatro.validator.cdisc.rules.models.Core;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.Reference;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.cdisc.rules.models.RuleIdentifier;

import org.apache.commons.lang3.StringUtils;

public final class RuleMetadata implements RuleTemplate {

    private final RuleDefinition rule;

    public RuleMetadata(RuleDefinition rule) {
        this.rule = rule;
    }

    @Override
    public String getCategory() {
        return StringUtils.defaultString(rule.getRuleType(), "");
    }

    @Override
    public String getId() {
        // A rule without a core section reports an empty ID rather than null.
        return Optional.ofNullable(rule.getCore())
            .map(Core::getId)
            .orElse("");
    }

    @Override
    public String getDescription() {
        return StringUtils.defaultString(rule.getDescription(), "");
    }

    @Override
    public String getMessage() {
        return Optional.ofNullable(rule.getOutcome())
            .map(Outcome::getMessage)
            .orElse("");
    }

    @Override
    public String getPublisherId() {
        return rule.getReferences().stream()
            .map(Reference::getRuleIdentifier)
            .map(RuleIdentifier::getId)
            .collect(Collectors.joining(", "));
    }

    @Override
    public Diagnostic.Type getType() {
        return Diagnostic.Type.fromString(rule.getSeverity());
    }

}
