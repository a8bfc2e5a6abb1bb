/*
 * Outcome of one run, filled in through a fluent builder whose fields the private constructor
 * reads once at build time. Fields not set on the builder keep their defaults: an empty source
 * set, not completed, and null metrics and cause.
 */
package net.sollatro.validator.api.model;

import java.util.Collections;
import java.util.Set;

/**
 * The outcome of a validation run: the sources it read, whether it completed, its metrics and, on
 * failure, the cause.
 */
public final class ValidationResult {

    private final Set<SourceDetails> sources;
    private final boolean completedSuccessfully;
    private final RuleMetrics metrics;
    private final Throwable cause;

    private ValidationResult(Builder builder) {
        // The set is held as given, not copied, so later changes the caller makes to it show
        // through getSources.
        sources = builder.sources;
        completedSuccessfully = builder.completedSuccessfully;
        metrics = builder.metrics;
        cause = builder.cause;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<SourceDetails> getSources() {
        return sources;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public RuleMetrics getMetrics() {
        return metrics;
    }

    /**
     * Null unless the run failed.
     */
    public Throwable getCause() {
        return cause;
    }

    public static final class Builder {

        private Set<SourceDetails> sources = Collections.emptySet();
        /**
         * Defaults to false, so a result built without withCompletedSuccessfully reports the run
         * as not completed.
         */
        private boolean completedSuccessfully;
        private RuleMetrics metrics;
        private Throwable cause;

        private Builder() {
        }

        public Builder withSources(Set<SourceDetails> sources) {
            this.sources = sources;
            return this;
        }

        public Builder withCompletedSuccessfully(boolean completedSuccessfully) {
            this.completedSuccessfully = completedSuccessfully;
            return this;
        }

        public Builder withMetrics(RuleMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * The builder can build again; each result takes the builder's values at that moment.
         */
        public ValidationResult build() {
            return new ValidationResult(this);
        }
    }
}
