/*
 * Runs one validation from the command line. Every argument after the second becomes a source, the
 * first becomes the "RuleDirectory" property and the second is the only config path. Listeners are
 * attached by chaining because each add call hands back a new validation. main then blocks on the
 * run's future and prints the completion flag, any cause and the run-wide rule counts.
 */
package net.sollatro.validator.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sollatro.validator.api.events.DiagnosticListener;
import net.sollatro.validator.api.events.ValidationEvent;
import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleMetrics;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.api.model.ValidationResult;
import net.sollatro.validator.cdisc.CdiscValidator;

/**
 * Validates data files against a rule directory and a define.xml, and prints each domain's start
 * and stop, each diagnostic and the totals.
 * <p>
 * Arguments: the rule directory, the define.xml, then one or more data files.
 */
public final class ValidationExample {

    private ValidationExample() {
    }

    public static void main(String[] args) {
        // Fewer than three arguments means no data file was given, so the program exits with
        // status 2 before anything is built.
        if (args.length < 3) {
            System.err.println("Usage: ValidationExample <rule directory> <define.xml> <data file>...");
            System.exit(2);
        }

        List<SourceOptions> sources = new ArrayList<>();
        // Arguments from index 2 on are data files, so "rules define.xml dm.json ae.json" yields
        // two sources; build picks each source's type from its extension.
        for (int index = 2; index < args.length; index++) {
            sources.add(SourceOptions.builder().setSource(args[index]).build());
        }
        ConfigOptions config = new ConfigOptions(List.of(args[1]), Map.of("RuleDirectory", args[0]));
        ValidationOptions options = new ValidationOptions(Collections.emptyMap());

        // Each add call returns a fresh copy that carries the listeners added so far, so the chain
        // must stay intact; dropping a returned copy would lose its listener. join waits for the
        // run and rethrows a failed stage as an unchecked exception.
        ValidationResult result = CdiscValidator.newValidation(sources, config, options, null)
                .addEventListener(ValidationExample::printEvent)
                .addDiagnosticListener(new DiagnosticPrinter())
                .executeAsync(null)
                .toCompletableFuture()
                .join();

        System.out.println("Completed: " + result.isCompletedSuccessfully());
        if (result.getCause() != null) {
            result.getCause().printStackTrace();
        }
        RuleMetrics metrics = result.getMetrics();
        System.out.println("Rules executed: " + metrics.getExecutionCount()
                + ", invoked: " + metrics.getInvocationCount()
                + ", issues: " + metrics.getFailureCount());
    }

    private static void printEvent(ValidationEvent event) {
        // Only Start and Stop events are printed, as in "Start X (1 of 3)"; InProgress events
        // print nothing.
        if (event.getState() != ValidationEvent.State.InProgress) {
            System.out.println(event.getState() + " " + event.getName() + " (" + event.getCurrent() + " of "
                    + event.getMaximum() + ")");
        }
    }

    private static final class DiagnosticPrinter implements DiagnosticListener {

        @Override
        public void accept(List<Diagnostic> diagnostics) {
            for (Diagnostic diagnostic : diagnostics) {
                System.out.println("  " + diagnostic.getSourceDetails().getString(SourceDetails.Property.Name)
                        + " record " + diagnostic.getDataDetails().getId()
                        + " " + diagnostic.getId() + ": " + diagnostic.getMessage()
                        + " " + diagnostic.getVariableValues());
            }
        }

        @Override
        public void complete(SourceDetails sourceDetails) {
            // Nothing to do: the stop event follows.
        }
    }
}
