/*
 * Collects per-domain, per-rule statistics for a validation run and answers the report's metric
 * queries from them. A caller opens a scope with executeRule, may mark it invoked and set its
 * issue count, and then closes it. Closing measures the elapsed nanoseconds and stores the outcome
 * under the domain and the rule ID, creating either entry on first use. A later close for the same
 * domain and rule overwrites the earlier outcome. Totals are computed on each query by walking
 * these entries, and the maps are concurrent and the per-rule fields volatile, so recording and
 * querying can happen on different threads.
 */
package net.sollatro.validator.cdisc.report;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleMetrics;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.cdisc.rules.models.Core;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

import org.apache.commons.lang3.StringUtils;

public final class RuleMetricsImpl implements RuleMetrics {

    /**
     * Maps each domain name to its statistics. Entries are added by recordDomain or by the first
     * recorded rule run in that domain.
     */
    private final Map<String, DomainData> domainLookup = new ConcurrentHashMap<>();

    public void recordDomain(String domainName) {
        // Registers a domain with no rules, so it is listed by getDomains and reports zero counts.
        // An existing entry is kept as is.
        domainLookup.computeIfAbsent(domainName, DomainData::new);
    }

    @Override
    public Set<String> getDomains() {
        // Returns the map's live key view, so domains recorded later also appear in it.
        return domainLookup.keySet();
    }

    @Override
    public Set<String> getDomainRules(String domainName) {
        DomainData domain = domainLookup.get(domainName);

        if (domain == null) {
            return Collections.emptySet();
        }

        // Gives the IDs of the domain's recorded rules. Every rule without a core ID appears as
        // the single empty string.
        return domain.getRules().stream()
            .map(RuleMetricsImpl::getRuleId)
            .collect(Collectors.toSet());
    }

    /**
     * Shared by the queries and DomainData so that lookup and storage use the same key. A rule
     * without a core maps to the empty string.
     */
    private static String getRuleId(RuleDefinition rule) {
        return Optional.ofNullable(rule.getCore())
            .map(Core::getId)
            .orElse("");
    }

    @Override
    public Map<String, Set<String>> getDomainContexts(String domainName) {
        DomainData domain = domainLookup.get(domainName);

        if (domain == null) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> result = new HashMap<>();

        for (RuleDefinition rule : domain.getRules()) {
            String ruleId = getRuleId(rule);
            // Each rule ID maps to a set holding only null, because outcomes are kept per rule and
            // the rule-level queries ignore their context argument.
            result.put(ruleId, Collections.singleton(null));
        }

        return result;
    }

    @Override
    public long getExecutionCount() {
        // Sums the per-domain figures; DomainData defines what each count means.
        return domainLookup.values().stream()
            .mapToLong(DomainData::getExecutionCount)
            .sum();
    }

    @Override
    public long getFailureCount() {
        return domainLookup.values().stream()
            .mapToLong(DomainData::getFailureCount)
            .sum();
    }

    @Override
    public long getInvocationCount() {
        return domainLookup.values().stream()
            .mapToLong(DomainData::getInvocationCount)
            .sum();
    }

    @Override
    public long getDomainExecutionCount(String domainName) {
        DomainData domain = domainLookup.get(domainName);
        // An unknown domain reports zero rather than throwing, and the same holds for the other
        // per-domain counts below.
        return domain == null ? 0L : domain.getExecutionCount();
    }

    @Override
    public long getDomainExecutionCount(String domainName, Diagnostic.Type type) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0L : domain.getExecutionCount(type);
    }

    @Override
    public long getDomainFailureCount(String domainName) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0L : domain.getFailureCount();
    }

    @Override
    public long getDomainFailureCount(String domainName, Diagnostic.Type type) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0L : domain.getFailureCount(type);
    }

    @Override
    public long getDomainInvocationCount(String domainName) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0L : domain.getInvocationCount();
    }

    @Override
    public long getDomainInvocationCount(String domainName, Diagnostic.Type type) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0L : domain.getInvocationCount(type);
    }

    @Override
    public int getRuleExecutionCount(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);
        // The per-rule execution and invocation counts are only 0 or 1, so narrowing them to int
        // loses nothing. The context argument is not used here or in the other rule-level queries.
        return domain == null ? 0 : (int) domain.getExecutionCount(ruleId);
    }

    @Override
    public int getRuleFailureCount(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0 : (int) domain.getFailureCount(ruleId);
    }

    @Override
    public int getRuleInvocationCount(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);
        return domain == null ? 0 : (int) domain.getInvocationCount(ruleId);
    }

    @Override
    public long getRuleElapsedCount(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);
        // Elapsed nanoseconds of the latest recorded run of that rule.
        return domain == null ? 0 : domain.getElapsedCount(ruleId);
    }

    @Override
    public SourceDetails.Reference getRuleReference(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);
        // Returns null for an unknown domain or rule. Any recorded rule points at the data
        // reference.
        return domain == null ? null : domain.getRuleReference(ruleId);
    }

    @Override
    public String getRuleMessage(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);

        if (domain == null) {
            return null;
        }

        // A missing rule, outcome or message yields null, which StringUtils.replace passes through
        // unchanged.
        RuleDefinition rule = domain.getRule(ruleId);

        String message = Optional.ofNullable(rule)
            .map(RuleDefinition::getOutcome)
            .map(Outcome::getMessage)
            .orElse(null);

        // For example, the message "--TERM is empty" in domain CM becomes "CMTERM is empty".
        return StringUtils.replace(message, "--", domainName);
    }

    @Override
    public Diagnostic.Type getRuleType(String domainName, String ruleId, String context) {
        DomainData domain = domainLookup.get(domainName);

        if (domain == null) {
            return null;
        }

        RuleDefinition rule = domain.getRule(ruleId);

        // A missing rule or severity gives null instead of a type.
        return Optional.ofNullable(rule)
            .map(RuleDefinition::getSeverity)
            .map(Diagnostic.Type::fromString)
            .orElse(null);
    }

    /**
     * Starts the clock for one rule run. Nothing is recorded until the returned scope is closed,
     * so the scope belongs in a try-with-resources block.
     */
    public RuleExecutionScope executeRule(String domainName, RuleDefinition rule) {
        return new RuleExecutionScopeImpl(this, domainName, rule);
    }

    private void recordRuleExecution(String domainName, RuleDefinition rule, boolean invoked, long issueCount, long elapsedNs) {
        // Creates the domain entry if recordDomain was never called for it.
        DomainData domain = domainLookup.computeIfAbsent(domainName, DomainData::new);
        domain.recordRuleExecution(rule, invoked, issueCount, elapsedNs);
    }

    /**
     * Holds the rules recorded for one domain, keyed by rule ID, and derives every count from them
     * on demand.
     */
    private final static class DomainData {

        private final String domainName;
        private final Map<String, DomainRuleData> ruleLookup = new ConcurrentHashMap<>();

        public DomainData(String domainName) {
            this.domainName = domainName;
        }

        public String getDomainName() {
            return domainName;
        }

        public RuleDefinition getRule(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule == null ? null : rule.getRule();
        }

        public Collection<RuleDefinition> getRules() {
            return ruleLookup.values().stream()
                .map(DomainRuleData::getRule)
                .collect(Collectors.toList());
        }

        public long getExecutionCount() {
            // Counts the distinct rule IDs recorded, not the number of scope closes, so running
            // the same rule three times still gives 1.
            return ruleLookup.size();
        }

        public long getExecutionCount(Diagnostic.Type type) {
            return getRulesWithSeverity(type).count();
        }

        public long getExecutionCount(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule == null ? 0L : 1L;
        }

        public long getInvocationCount() {
            // Counts the rules whose latest recorded run was marked invoked.
            return ruleLookup.values().stream()
                .filter(DomainRuleData::isInvoked)
                .count();
        }

        public long getInvocationCount(Diagnostic.Type type) {
            return getRulesWithSeverity(type)
                .filter(DomainRuleData::isInvoked)
                .count();
        }

        public long getInvocationCount(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule != null && rule.isInvoked() ? 1L : 0L;
        }

        public long getFailureCount() {
            // Adds the latest issue count of each rule. Earlier runs of a rule were overwritten
            // and do not contribute, so rules with 2 and 5 issues give 7.
            return ruleLookup.values().stream()
                .mapToLong(DomainRuleData::getIssueCount)
                .sum();
        }

        public long getFailureCount(Diagnostic.Type type) {
            return getRulesWithSeverity(type)
                .mapToLong(DomainRuleData::getIssueCount)
                .sum();
        }

        public long getFailureCount(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule == null ? 0L : rule.getIssueCount();
        }

        /**
         * Converts each rule's severity text to a type and compares it by identity with the
         * requested type.
         */
        private Stream<DomainRuleData> getRulesWithSeverity(Diagnostic.Type type) {
            return ruleLookup.values().stream()
                .filter(r -> Diagnostic.Type.fromString(r.getRule().getSeverity()) == type);
        }

        public long getElapsedCount(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule == null ? 0L : rule.getElapsedNs();
        }

        public SourceDetails.Reference getRuleReference(String ruleId) {
            DomainRuleData rule = ruleLookup.get(ruleId);
            return rule == null ? null : SourceDetails.Reference.Data;
        }

        void recordRuleExecution(RuleDefinition rule, boolean invoked, long issueCount, long elapsedNs) {
            String ruleId = getRuleId(rule);

            // The first definition stored under an ID is kept, and later runs only update the
            // outcome fields. Two definitions that share an ID, including the empty ID, therefore
            // share one entry.
            DomainRuleData domainRule = ruleLookup.computeIfAbsent(ruleId, id -> new DomainRuleData(rule));
            // These are three separate volatile writes, so a concurrent reader may briefly see a
            // mix of the old and new run's values.
            domainRule.setInvoked(invoked);
            domainRule.setIssueCount(issueCount);
            domainRule.setElapsedNs(elapsedNs);
        }

    }

    /**
     * Latest outcome of one rule in one domain. The fields are written by the closing scope
     * without locking; they are volatile so that readers on other threads see the latest values.
     */
    private final static class DomainRuleData {

        private final RuleDefinition rule;

        private volatile boolean invoked;
        private volatile long issueCount;
        private volatile long elapsedNs;

        public DomainRuleData(RuleDefinition rule) {
            this.rule = rule;
        }

        public RuleDefinition getRule() {
            return rule;
        }

        public boolean isInvoked() {
            return invoked;
        }

        void setInvoked(boolean invoked) {
             this.invoked = invoked;
        }

        public long getIssueCount() {
            return issueCount;
        }

        void setIssueCount(long issueCount) {
            this.issueCount = issueCount;
        }

        public long getElapsedNs() {
            return elapsedNs;
        }

        public void setElapsedNs(long elapsed) {
            this.elapsedNs = elapsed;
        }

    }

    private final static class RuleExecutionScopeImpl implements RuleExecutionScope {

        private final RuleMetricsImpl metrics;
        private final String domainName;
        private final RuleDefinition rule;
        private final long startTimestamp;

        /**
         * These default to not invoked and zero issues when the setters are never called.
         */
        private boolean invoked;
        private long issueCount;

        public RuleExecutionScopeImpl(RuleMetricsImpl metrics, String domainName, RuleDefinition rule) {
            this.metrics = metrics;
            this.domainName = domainName;
            this.rule = rule;

            startTimestamp = System.nanoTime();
        }

        @Override
        public void setInvoked() {
            invoked = true;
        }

        @Override
        public void setIssueCount(long issueCount) {
            // Replaces any earlier count rather than adding to it.
            this.issueCount = issueCount;
        }

        @Override
        public void close() {
            long stopTimestamp = System.nanoTime();
            // The elapsed time covers everything from executeRule to close, measured with the
            // monotonic nanosecond clock.
            long elapsedNs = stopTimestamp - startTimestamp;

            // Each close records again, so closing twice overwrites the outcome with a longer
            // elapsed time.
            metrics.recordRuleExecution(domainName, rule, invoked, issueCount, elapsedNs);
        }

    }

}
