/*
 * Runs CdiscValidator end to end. It uses the example define file with either the example datasets
 * or temporary ones, and rule files placed in a folder passed as RuleDirectory. Most tests write
 * small YAML rules through writeRule, run them through Run.of, and compare found() with the
 * expected sorted "domain record-id rule-id" strings. Run gathers into synchronized lists what the
 * diagnostic, rule and event listeners receive during a run.
 */
package net.sollatro.validator.cdisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.events.DiagnosticListener;
import net.sollatro.validator.api.events.RuleListener;
import net.sollatro.validator.api.events.ValidationEvent;
import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleInstance;
import net.sollatro.validator.api.model.RuleTemplate;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.api.model.ValidationResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Whole validation runs through the start class, on the example's inputs or small rule sets.
 */
class ValidationRunTest {

    /**
     * These paths are relative to the working directory, so the tests expect to run from the
     * folder that holds example.
     */
    private static final Path EXAMPLE = Paths.get("example");
    private static final Path DEFINE = EXAMPLE.resolve("define.xml");
    private static final Path DM = EXAMPLE.resolve("data/dm.json");
    private static final Path AE = EXAMPLE.resolve("data/ae.json");

    @TempDir
    Path dir;

    @Test
    void runReportsTemplatesDiagnosticsEventsAndMetrics() throws IOException {
        // The example rules are copied into the temporary folder so that a broken file can be
        // added beside them without touching the example.
        try (Stream<Path> rules = Files.list(EXAMPLE.resolve("rules"))) {
            for (Path rule : rules.collect(Collectors.toList())) {
                Files.copy(rule, dir.resolve(rule.getFileName()));
            }
        }
        // This unclosed list cannot be parsed. The run is still expected to complete successfully
        // and report the five templates of the other files.
        TestData.write(dir.resolve("broken.yml"), "Core: [unclosed\n");

        Run run = new Run();
        ValidationResult result = CdiscValidator.newValidation(List.of(TestData.source(DM), TestData.source(AE)),
                        new ConfigOptions(List.of(DEFINE.toString()), Map.of("RuleDirectory", dir.toString())),
                        new ValidationOptions(Collections.emptyMap()), null)
                .addEventListener(e -> {
                    // This listener throws and is added first; the assertions below need the later
                    // listeners to receive their events anyway.
                    throw new IllegalStateException("a failing listener");
                })
                .addEventListener(run::event)
                .addDiagnosticListener(run)
                .addRuleListener(run)
                .executeAsync(null).toCompletableFuture().join();

        assertTrue(result.isCompletedSuccessfully());
        assertEquals(List.of("EX0001", "EX0002", "EX0003", "EX0004", "EX0005"), sorted(run.templates));
        // Record id 0 appears for issues that belong to a whole dataset, as the presence test also
        // shows.
        assertEquals(List.of("AE 2 EX0002", "AE 3 EX0004", "AE 4 EX0003", "DM 0 EX0005", "DM 2 EX0001"), run.found());
        Diagnostic diagnostic = run.diagnostics.stream().filter(d -> d.getId().equals("EX0002")).findFirst().get();
        assertEquals("AESTDTC is before RFSTDTC", diagnostic.getMessage());
        assertEquals(Map.of("USUBJID", "S1-001", "AESEQ", "2", "AESTDTC", "2024-01-05", "RFSTDTC", "2024-01-10"),
                diagnostic.getVariableValues());
        assertEquals(List.of("AE", "DM"), sorted(run.completed));
        for (String domain : List.of("AE", "DM")) {
            // Each domain's Start event must come before its Stop. indexOf gives -1 for a missing
            // Stop, which fails the check.
            int start = run.events.indexOf("Start " + domain);
            assertTrue(start >= 0 && start < run.events.indexOf("Stop " + domain), run.events.toString());
        }
        assertEquals(5, result.getMetrics().getExecutionCount());
        assertEquals(5, result.getMetrics().getInvocationCount());
        assertEquals(5, result.getMetrics().getFailureCount());
    }

    @Test
    void matchDatasetsNarrowTheWorkTableAndMissingOnesDropTheRule() {
        Path dm = TestData.datasetJson(dir, "DM", "USUBJID", new Object[] {"S1"}, new Object[] {"S2"});
        Path ae = TestData.datasetJson(dir, "AE", "USUBJID AETERM", new Object[] {"S1", "RASH"}, new Object[] {"S3", "COUGH"});
        // M1 matches AE to DM on USUBJID. M2 names EX, which is not opened, and M3 keys on --SPID,
        // which neither dataset has.
        writeRule("M1", "EVENTS", "Match Datasets: [{Name: DM, Keys: [USUBJID]}]\n", "{name: --TERM, operator: non_empty}");
        writeRule("M2", "EVENTS", "Match Datasets: [{Name: EX, Keys: [USUBJID]}]\n", "{name: --TERM, operator: non_empty}");
        writeRule("M3", "EVENTS", "Match Datasets: [{Name: DM, Keys: [--SPID]}]\n", "{name: --TERM, operator: non_empty}");

        Run run = Run.of(dir, dm, ae);

        // Both AE rows have a term, but only S1 also appears in DM. The match therefore narrows
        // the rows to record 1.
        assertEquals(List.of("AE 1 M1"), run.found());
        // Only M1 is instantiated for AE, so M2 and M3 are dropped rather than run.
        assertEquals(List.of("AE M1"), run.instances);
    }

    @Test
    void operationsAreReferencedByIdInChecks() {
        // Each rule computes a value over DM under the id $op and compares a column with it in its
        // check. O1, for example, flags the DM record whose AGE equals the largest AGE, which is
        // record 3 in the expected list.
        writeRule("O1", "SPECIAL PURPOSE", operation("max", "AGE"), "{name: AGE, operator: equal_to, value: $op}");
        writeRule("O2", "SPECIAL PURPOSE", operation("min", "AGE"), "{name: AGE, operator: equal_to, value: $op}");
        writeRule("O3", "SPECIAL PURPOSE", operation("max_date", "RFSTDTC"), "{name: RFSTDTC, operator: equal_to, value: $op}");
        writeRule("O4", "SPECIAL PURPOSE", operation("min_date", "RFSTDTC"), "{name: RFSTDTC, operator: equal_to, value: $op}");
        writeRule("O5", "SPECIAL PURPOSE", operation("mean", "AGE"), "{name: AGE, operator: greater_than, value: $op}");
        // is_contained_by against the distinct SEX values holds for every record, so O6 flags all
        // three DM records.
        writeRule("O6", "SPECIAL PURPOSE", operation("distinct", "SEX"), "{name: SEX, operator: is_contained_by, value: $op}");

        Run run = Run.of(dir, DM, AE);

        assertEquals(List.of("DM 1 O4", "DM 1 O6", "DM 2 O2", "DM 2 O6", "DM 3 O1", "DM 3 O3", "DM 3 O5", "DM 3 O6"),
                run.found());
    }

    @Test
    void minimumOperationsPassOverMissingText() {
        Path dm = TestData.datasetJson(dir, "DM", "USUBJID RFSTDTC",
                new Object[] {"S1", null}, new Object[] {"S2", "2024-01-12"}, new Object[] {"S3", "2024-01-10"});
        writeRule("O7", "SPECIAL PURPOSE", operation("min_date", "RFSTDTC"), "{name: RFSTDTC, operator: equal_to, value: $op}");

        // Record 1 has no RFSTDTC, so the minimum is taken over the other two, 2024-01-10. Only
        // record 3, which holds that date, is flagged.
        assertEquals(List.of("DM 3 O7"), Run.of(dir, dm).found());
    }

    @Test
    void presenceRulesReportOneIssuePerDomain() {
        // P1 fires once, at record 0, because AE is opened; P2 therefore does not fire.
        writeRule("P1", "SPECIAL PURPOSE", "Rule Type: Domain Presence Check\n", "{name: AE, operator: exists}");
        writeRule("P2", "SPECIAL PURPOSE", "Rule Type: Domain Presence Check\n", "{name: AE, operator: not_exists}");
        // DM lacks ETHNIC but has SEX, so P3 fires and P4 does not.
        writeRule("P3", "SPECIAL PURPOSE", "Rule Type: Variable Presence\n", "{name: ETHNIC, operator: not_exists}");
        writeRule("P4", "SPECIAL PURPOSE", "Rule Type: Variable Presence\n", "{name: SEX, operator: not_exists}");

        Run run = Run.of(dir, DM, AE);

        assertEquals(List.of("DM 0 P1", "DM 0 P3"), run.found());
        Diagnostic variablePresence = run.diagnostics.stream().filter(d -> d.getId().equals("P3")).findFirst().get();
        // For a variable presence issue the output values say Y or N for whether each variable
        // exists, not what a record holds.
        assertEquals(Map.of("ETHNIC", "N", "SEX", "Y"), variablePresence.getVariableValues());
    }

    @Test
    void checkListsCombineTheirChildren() {
        // L1 needs both conditions on the same record, while L2 needs only one of them.
        writeRule("L1", "SPECIAL PURPOSE", "", null,
                "all: [{name: AGE, operator: greater_than, value: 20}, {name: SEX, operator: equal_to, value: F}]");
        writeRule("L2", "SPECIAL PURPOSE", "", null,
                "any: [{name: AGE, operator: less_than, value: 18}, {name: SEX, operator: equal_to, value: M}]");

        Run run = Run.of(dir, DM, AE);

        assertEquals(List.of("DM 1 L2", "DM 2 L2", "DM 3 L1"), run.found());
    }

    private static String operation(String operator, String name) {
        return "Operations: [{id: $op, domain: DM, name: " + name + ", operator: " + operator + "}]\n";
    }

    private void writeRule(String id, String domainClass, String extra, String check) {
        writeRule(id, domainClass, extra, check, null);
    }

    private void writeRule(String id, String domainClass, String extra, String check, String checkList) {
        // Each rule is scoped by class alone. A single check is wrapped in all, and a check list
        // becomes the whole Check body. Every rule shares the output variables ETHNIC and SEX.
        TestData.write(dir.resolve("rules").resolve(id + ".yml"), "Core: {Id: " + id + "}\n"
                + "Scopes: {Classes: {Include: [" + domainClass + "]}}\n" + extra
                + "Check: " + (checkList != null ? "{" + checkList + "}" : "{all: [" + check + "]}") + "\n"
                + "Outcome: {Message: --" + id + " found, Output Variables: [ETHNIC, SEX]}\n");
    }

    /**
     * Collects what the listeners of one run receive.
     */
    static final class Run implements DiagnosticListener, RuleListener {
        final List<Diagnostic> diagnostics = Collections.synchronizedList(new ArrayList<>());
        final List<String> templates = Collections.synchronizedList(new ArrayList<>());
        final List<String> instances = Collections.synchronizedList(new ArrayList<>());
        final List<String> completed = Collections.synchronizedList(new ArrayList<>());
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * join blocks until the run ends, and the result must report success, so callers always
         * inspect a finished Run.
         */
        static Run of(Path dir, Path... files) {
            Run run = new Run();
            ValidationResult result = CdiscValidator.newValidation(
                            Arrays.stream(files).map(TestData::source).collect(Collectors.toList()),
                            new ConfigOptions(List.of(DEFINE.toString()), Map.of("RuleDirectory", dir.resolve("rules").toString())),
                            new ValidationOptions(Map.of("Engine.ThreadCount", "auto")), null)
                    .addEventListener(run::event).addDiagnosticListener(run).addRuleListener(run)
                    .executeAsync(null).toCompletableFuture().join();
            assertTrue(result.isCompletedSuccessfully());
            return run;
        }

        /**
         * "domain record-id rule-id" for each diagnostic, sorted.
         */
        List<String> found() {
            // Sorting makes the list independent of the order in which batches arrive.
            return sorted(diagnostics.stream().map(d -> d.getSourceDetails().getString(SourceDetails.Property.Name)
                    + " " + d.getDataDetails().getId() + " " + d.getId()).collect(Collectors.toList()));
        }

        @Override
        public void accept(List<Diagnostic> batch) {
            diagnostics.addAll(batch);
        }

        @Override
        public void complete(SourceDetails sourceDetails) {
            completed.add(sourceDetails.getString(SourceDetails.Property.Name));
        }

        @Override
        public void acceptTemplate(RuleTemplate template) {
            templates.add(template.getId());
        }

        @Override
        public void acceptInstance(RuleInstance instance) {
            instances.add(instance.getDomain() + " " + instance.getId());
        }

        void event(ValidationEvent event) {
            events.add(event.getState() + " " + event.getName());
        }
    }

    /**
     * Sorts a copy, so the collected list itself keeps the order in which items were received.
     */
    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }
}
