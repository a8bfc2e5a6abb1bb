/*
 * Decides which rules apply to which domains of a source provider and builds the domain-to-rules
 * lookup. For each rule, getRuleInstances first drops the rule if any match dataset or operation
 * it needs is absent or lacks the needed variables. It then creates one CoreRuleInstance per
 * domain that passes the rule's scope. getDomainRuleLookup gathers these instances per domain and
 * gives every source name an entry.
 */
package net.sollatro.validator.cdisc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.MatchDataset;
import net.sollatro.validator.cdisc.rules.models.Operation;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.cdisc.rules.models.Scope;
import net.sollatro.validator.cdisc.rules.models.ScopeClasses;
import net.sollatro.validator.cdisc.rules.models.ScopeDomains;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InvalidDataException;
import net.sollatro.validator.data.SourceProvider;

import org.apache.commons.lang3.StringUtils;

public final class RuleAssigner {
    private final SourceProvider provider;

    private RuleAssigner(SourceProvider provider) {
        this.provider = provider;
    }

    public static RuleAssigner newInstance(SourceProvider provider) {
        return new RuleAssigner(provider);
    }

    public DomainRuleLookup getDomainRuleLookup(Collection<RuleDefinition> rules) {
        List<CoreRuleInstance> instances = rules.stream()
                .map(this::getRuleInstances)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Groups instances by the domain each was created for; within a domain, rules keep the
        // order of the input collection.
        Map<String, List<CoreRuleInstance>> domainGroups = instances.stream().collect(Collectors.groupingBy(CoreRuleInstance::getDomainName));
        Map<String, List<CoreRuleInstance>> lookup = new HashMap<>();
        // Every source name gets an entry, with an empty list when no rule applies, so getDomains
        // lists all sources and not only those that have rules.
        for (String sourceName : provider.getSourceNames()) {
            List<CoreRuleInstance> domainRules = domainGroups.get(sourceName);
            if (domainRules == null) {
                domainRules = Collections.emptyList();
            }
            lookup.computeIfAbsent(sourceName, n -> new ArrayList<>()).addAll(domainRules);
        }
        return new DomainRuleLookup(lookup);
    }

    /**
     * A rule missing any dependency yields no instances at all, not just fewer.
     */
    private List<CoreRuleInstance> getRuleInstances(RuleDefinition rule) {
        if (isMissingMatchDatasets(rule)) {
            return Collections.emptyList();
        }
        if (isMissingOperationDatasets(rule)) {
            return Collections.emptyList();
        }
        List<String> domains = getApplicableDomains(rule);
        return domains.stream()
                .map(d -> new CoreRuleInstance(rule, d, provider))
                .collect(Collectors.toList());
    }

    private boolean isMissingMatchDatasets(RuleDefinition rule) {
        // Returns true at the first match dataset whose domain is absent, whose translated key
        // columns are not all variables of that source, or whose source throws
        // InvalidDataException; a rule with no match datasets passes.
        for (MatchDataset dataset : rule.getMatchDatasets()) {
            String domain = dataset.getName();
            if (!provider.containsSource(domain)) {
                return true;
            }
            try {
                DataSource source = provider.getSource(domain);
                Set<String> variableNames = source.getVariables();
                // Keys are translated with the match dataset's own domain, not the domain the rule
                // will run on.
                Set<String> keys = dataset.getKeys().stream()
                        .map(s -> RuleUtils.translateColumnName(domain, s))
                        .collect(Collectors.toSet());
                if (!variableNames.containsAll(keys)) {
                    return true;
                }
            } catch (InvalidDataException exception) {
                return true;
            }
        }
        return false;
    }

    private boolean isMissingOperationDatasets(RuleDefinition rule) {
        // Applies the same test to operations: the operation's domain must exist and must hold the
        // operation name, translated for that domain, as a variable.
        for (Operation operation : rule.getOperations()) {
            String domain = operation.getDomain();
            if (!provider.containsSource(domain)) {
                return true;
            }
            try {
                DataSource source = provider.getSource(domain);
                String name = RuleUtils.translateColumnName(domain, operation.getName());
                if (!source.getVariables().contains(name)) {
                    return true;
                }
            } catch (InvalidDataException exception) {
                return true;
            }
        }
        return false;
    }

    private List<String> getApplicableDomains(RuleDefinition rule) {
        Scope scope = rule.getScope();
        // A rule with no scope applies to no domain.
        if (scope == null) {
            return Collections.emptyList();
        }
        ScopeDomains domainScope = scope.getDomains();
        ScopeClasses classScope = scope.getClasses();
        // Exclusion and inclusion names are upper-cased, while source names and domain classes are
        // compared unchanged.
        Set<String> domainExclusions = domainScope == null
                ? Collections.emptySet()
                : domainScope.getExclusions().stream()
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());
        Set<String> classExclusions = classScope == null
                ? Collections.emptySet()
                : classScope.getExclusions().stream()
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());
        // ALL in either exclusion list turns the rule off for every domain.
        if (domainExclusions.contains("ALL") || classExclusions.contains("ALL")) {
            return Collections.emptyList();
        }
        Set<String> domainInclusions = domainScope == null
                ? Collections.emptySet()
                : domainScope.getInclusions().stream()
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());
        Set<String> classInclusions = classScope == null
                ? Collections.emptySet()
                : classScope.getInclusions().stream()
                .map(StringUtils::upperCase)
                .collect(Collectors.toSet());
        return provider.getSourceNames().stream()
                .filter(sourceName -> {
                    // Exclusion by domain name
                    if (domainExclusions.contains(sourceName)) {
                        return false;
                    }
                    // Exclusion by domain class
                    DataSource source = provider.getSource(sourceName);
                    // The class is read from the source details; a source without one gets null
                    // and cannot be excluded by class.
                    String domainClass = source.getDetails().getString(SourceDetails.Property.Class, null);
                    if (domainClass != null && classExclusions.contains(domainClass)) {
                        return false;
                    }
                    // Example: with domain inclusions {AE} and class inclusions {EVENTS}, source
                    // AE passes here, and a source of class EVENTS passes on the class test below.
                    boolean includedDomain = domainInclusions.contains("ALL") || domainInclusions.contains(sourceName);
                    if (includedDomain) {
                        return true;
                    }
                    // An empty class inclusion list admits every domain that was not excluded,
                    // whatever the domain inclusions hold.
                    return classInclusions.contains("ALL") || classInclusions.isEmpty() || classInclusions.contains(domainClass);
                })
                .collect(Collectors.toList());
    }
}
