package net.sollatro.validator.api.events;

import net.sollatro.validator.api.model.RuleInstance;
import net.sollatro.validator.api.model.RuleTemplate;

/**
 * Receives a template for every loaded rule, then an instance for every rule run on a domain.
 */
public interface RuleListener {

    void acceptTemplate(RuleTemplate template);

    /**
     * Sent before the rule's operations build, even if the rule is later skipped.
     */
    void acceptInstance(RuleInstance instance);
}
