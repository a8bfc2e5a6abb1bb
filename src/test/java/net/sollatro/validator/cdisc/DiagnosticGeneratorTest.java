/*
 * Builds a rule instance for LB over a one-row dataset, then feeds DiagnosticGenerator issue
 * tables made by hand. It checks the batch sizes, the record id, message and values of the last
 * diagnostic, that an empty table gives nothing, and that numbers print the same under a German
 * default locale.
 */
package net.sollatro.validator.cdisc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import net.sollatro.validator.TestData;
import net.sollatro.validator.api.model.Diagnostic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.Table;

/**
 * Diagnostics are handed out in batches of at most 5000.
 */
class DiagnosticGeneratorTest {

    @TempDir
    Path dir;

    @Test
    void issuesComeInBatches() {
        // Only LBSEQ shows up in the expected values, although --ORRES is listed as an output
        // variable; the issues table carries no ORRES column.
        CoreRuleInstance instance = new CoreRuleInstance(TestData.rule(
                "Core: {Id: B1}\nOutcome: {Message: --SEQ repeats, Output Variables: [--SEQ, --ORRES]}\n"),
                "LB", TestData.provider(TestData.datasetJson(dir, "LB", "LBSEQ:integer", new Object[] {1})));
        // Record numbers run from 1 to 12000, and each LBSEQ is its record number plus 0.0625.
        // That fraction is one sixteenth, which a double holds exactly, so the printed text can be
        // compared as a string.
        Table issues = Table.create("issues",
                IntColumn.create("__record_number", IntStream.rangeClosed(1, 12000).toArray()),
                DoubleColumn.create("LBSEQ", IntStream.rangeClosed(1, 12000).mapToDouble(i -> i + 0.0625)));

        DiagnosticGenerator generator = DiagnosticGenerator.newInstance(instance, issues);
        List<Integer> sizes = new ArrayList<>();
        Diagnostic last = null;
        while (generator.hasNext()) {
            List<Diagnostic> batch = generator.next().getDiagnostics();
            sizes.add(batch.size());
            last = batch.get(batch.size() - 1);
        }

        // 12000 issues at 5000 per batch give two full batches and a remainder of 2000.
        assertEquals(List.of(5000, 5000, 2000), sizes);
        assertEquals(12000, last.getDataDetails().getId());
        // The --SEQ in the message is expected to become LBSEQ for the LB domain.
        assertEquals("LBSEQ repeats", last.getMessage());
        assertEquals(Map.of("LBSEQ", "12000.0625"), last.getVariableValues());
        // A table with no rows yields no batch at all.
        assertFalse(DiagnosticGenerator.newInstance(instance, Table.create("none")).hasNext());
    }

    @Test
    void numbersPrintTheSameInEveryLocale() throws InterruptedException {
        CoreRuleInstance instance = new CoreRuleInstance(TestData.rule(
                "Core: {Id: B2}\nOutcome: {Message: --SEQ, Output Variables: [--SEQ]}\n"),
                "LB", TestData.provider(TestData.datasetJson(dir, "LB", "LBSEQ:integer", new Object[] {1})));
        Table issues = Table.create("issues", IntColumn.create("__record_number", new int[] {1}),
                DoubleColumn.create("LBSEQ", new double[] {1234.5}));
        List<Diagnostic> batch = new ArrayList<>();
        Locale locale = Locale.getDefault();
        // The German locale writes 1234.5 as 1234,5. The expected "1234.5" therefore shows that
        // the output does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // A new thread gets its own formatter, made under the current default locale.
            Thread thread = new Thread(() -> batch.addAll(DiagnosticGenerator.newInstance(instance, issues).next().getDiagnostics()));
            // join waits for the thread, so the list is filled before the locale is restored and
            // before the assertion reads it. Only that thread writes the list, and join orders its
            // writes before the read.
            thread.start();
            thread.join();
        } finally {
            // Restoring the locale in finally keeps the change from leaking into other tests in
            // the same JVM, even if the thread fails.
            Locale.setDefault(locale);
        }

        assertEquals(Map.of("LBSEQ", "1234.5"), batch.get(0).getVariableValues());
    }
}
