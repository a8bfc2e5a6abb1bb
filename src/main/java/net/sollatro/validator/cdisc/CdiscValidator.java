package net.sollatro.validator.cdisc;

import java.util.List;
import java.util.concurrent.ExecutorService;

import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;

/**
 * The library's start: creates a validation of the given sources against the rules in the
 * config's "RuleDirectory", with domain classes from the config's define.xml files.
 */
public final class CdiscValidator {

    private CdiscValidator() {
    }

    /**
     * The shared executor may be null, in which case each run creates and shuts down its own pool.
     */
    public static ValidationImpl newValidation(List<SourceOptions> sources, ConfigOptions config,
            ValidationOptions options, ExecutorService sharedExecutor) {
        // Listeners are added to the returned validation, each add giving a new copy, before
        // executeAsync starts the run.
        return new ValidationImpl(sources, config, options, sharedExecutor);
    }

}
