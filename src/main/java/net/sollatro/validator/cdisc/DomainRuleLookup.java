/*
 * Read-only view of rule instances grouped by domain name, built from within this package. An
 * unknown domain gives an empty list rather than null, and both accessors wrap the stored
 * collections in unmodifiable views.
 */
package net.sollatro.validator.cdisc;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DomainRuleLookup {
    private final Map<String, List<CoreRuleInstance>> lookup;

    DomainRuleLookup(Map<String, List<CoreRuleInstance>> lookup) {
        this.lookup = lookup;

    }

    public Collection<String> getDomains() {
        return Collections.unmodifiableCollection(lookup.keySet());
    }

    public List<CoreRuleInstance> getRuleInstances(String domainName) {
        List<CoreRuleInstance> instances = lookup.get(domainName);
        return instances == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(instances);
    }
}
