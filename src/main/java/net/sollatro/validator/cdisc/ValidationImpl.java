package net.sollatro.validator.cdisc;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sollatro.validator.api.BaseValidation;
import net.sollatro.validator.api.model.CancellationToken;
import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.api.model.ValidationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one validation on its own executor, or on a shared one when given. An executor it creates
 * is shut down when the run ends.
 */
public final class ValidationImpl extends BaseValidation<ValidationImpl> {

    // STATIC FIELDS
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationImpl.class);

    // INSTANCE FIELDS
    private final List<SourceOptions> sources;
    private final ConfigOptions config;
    private final ValidationOptions options;
    private final ExecutorService sharedExecutor;

    // INITIALIZATION
    ValidationImpl(List<SourceOptions> sources, ConfigOptions config, ValidationOptions options,
            ExecutorService sharedExecutor) {
        this.sources = sources;
        this.config = config;
        this.options = options;
        this.sharedExecutor = sharedExecutor;
    }

    // HELPERS
    private static ExecutorService createExecutor(ValidationOptions options, ExecutorService sharedExecutor) {
        LOGGER.debug("Validation will be invoked using {} bytes of RAM", Runtime.getRuntime().maxMemory());

        // Shared/custom executor service takes precedence over internal.
        if (sharedExecutor != null) {
            LOGGER.debug("Validation will be invoked using externally-provided thread pool");
            return sharedExecutor;
        }

        // Internal thread pools run with available resources - 1 to prevent over-contention.
        int processors = Runtime.getRuntime().availableProcessors() - 1;

        // Default the thread count to zero and allow the options to override if necessary.
        int threads = 0;
        // Values that are not numbers are ignored and fall back to the minimum of one thread; auto
        // uses one fewer than the processor count.
        if (options.hasProperty("Engine.ThreadCount")) {
            String setting = options.getProperty("Engine.ThreadCount");
            if (setting.equalsIgnoreCase("auto")) {
                threads = processors;
            } else {
                try {
                    threads = Integer.parseInt(setting);
                } catch (NumberFormatException ex) {
                    // Do nothing if the custom value can't be read.
                }
            }
        }

        // Ensure valid-minimum thread count.
        threads = Math.max(Math.min(threads, processors), 1);

        LOGGER.debug("Validation will be invoked using internal {} count thread pool", threads);

        // A new pool per call; executeAsync shuts it down when the run finishes.
        return Executors.newFixedThreadPool(threads);
    }

    // BASE VALIDATION
    @Override
    protected ValidationImpl recreate() {
        // Keeps the same shared executor, so a recreated validation does not create its own pool
        // if one was supplied.
        return new ValidationImpl(this.sources, this.config, this.options, this.sharedExecutor);
    }

    public CompletionStage<ValidationResult> executeAsync(CancellationToken cancellationToken) {
        // Create execution context
        ExecutorService executor = createExecutor(this.options, this.sharedExecutor);
        RuleRunner runner = new RuleRunner(this.sources, this.config, this.options, executor);

        runner.addEventListeners(super.eventListeners);
        runner.addDiagnosticListeners(super.diagnosticListeners);
        runner.addRuleListeners(super.ruleListeners);

        // Note: We explicitly set the rule runner's executor so that we can shut it down when we're done.

        // whenComplete passes the runner's result, or its failure, on to the caller unchanged.
        return runner.runAsync().whenComplete((r, ex) -> {
            // Ensure that we clean up our thread pool.
            if (executor != this.sharedExecutor) {
                // shutdownNow interrupts any task still running, for example after an early
                // failure.
                executor.shutdownNow();
            }
        });
    }

}
