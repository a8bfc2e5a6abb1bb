/*
 * Read-only counts of a finished run at three levels: the whole run, one domain (optionally
 * narrowed to a diagnostic type), and one rule. A rule is addressed by its domain name, rule id
 * and context together. getDomains, getDomainRules and getDomainContexts supply the names to query
 * by.
 */
package net.sollatro.validator.api.model;

import java.util.Map;
import java.util.Set;

/**
 * Per-domain counts of the rules a validation ran: executed, invoked and the issues they raised.
 */
public interface RuleMetrics {

    Set<String> getDomains();

    Set<String> getDomainRules(String domainName);

    Map<String, Set<String>> getDomainContexts(String domainName);

    long getExecutionCount();

    long getFailureCount();

    long getInvocationCount();

    long getDomainExecutionCount(String domainName);

    long getDomainExecutionCount(String domainName, Diagnostic.Type type);

    long getDomainFailureCount(String domainName);

    long getDomainFailureCount(String domainName, Diagnostic.Type type);

    long getDomainInvocationCount(String domainName);

    long getDomainInvocationCount(String domainName, Diagnostic.Type type);

    /**
     * Per-rule counts come back as int, while run and domain totals are long.
     */
    int getRuleExecutionCount(String domainName, String ruleId, String context);

    int getRuleFailureCount(String domainName, String ruleId, String context);

    int getRuleInvocationCount(String domainName, String ruleId, String context);

    long getRuleElapsedCount(String domainName, String ruleId, String context);

    SourceDetails.Reference getRuleReference(String domainName, String ruleId, String context);

    String getRuleMessage(String domainName, String ruleId, String context);

    Diagnostic.Type getRuleType(String domainName, String ruleId, String context);
}
