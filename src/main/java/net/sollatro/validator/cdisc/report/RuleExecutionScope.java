/*
 * Collects one rule run's outcome, which is reported when the scope closes.
 */
package net.sollatro.validator.cdisc.report;

public interface RuleExecutionScope extends AutoCloseable {

    void setInvoked();

    void setIssueCount(long issueCount);

    void close();

}
