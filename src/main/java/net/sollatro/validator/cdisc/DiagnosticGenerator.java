/*
 * Turns the rows of an issues table into diagnostics for one rule instance and hands them out in
 * batches. newInstance resolves, once, the column indexes of the rule's output variables and of
 * the record number column. Callers then loop on hasNext and next, and each next call carries on
 * from the row where the previous one stopped. Each row becomes one diagnostic holding its record
 * number and its formatted output-variable values.
 */
package net.sollatro.validator.cdisc;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.cdisc.report.DataDetailsImpl;
import net.sollatro.validator.cdisc.report.DiagnosticImpl;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.cdisc.sources.DatasetImporter;

import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.Table;

public final class DiagnosticGenerator {
    /**
     * Maximum number of diagnostics per batch, so 12000 issue rows come out as batches of 5000,
     * 5000 and 2000.
     */
    private static final int DIAGNOSTIC_BATCH_SIZE = 5000;
    /**
     * Kept per thread because NumberFormat instances are not safe for concurrent use.
     */
    private static final ThreadLocal<NumberFormat> NUMBER_FORMATTER = ThreadLocal.withInitial(DiagnosticGenerator::getNumberFormatter);

    /**
     * Prints doubles without grouping or trailing zeros and with at least one integer digit, and
     * with every fraction digit the double holds: 3.0 becomes "3", 0.5 becomes "0.5", 1234.0625
     * becomes "1234.0625". The decimal separator is a point in every default locale.
     */
    private static NumberFormat getNumberFormatter() {
        NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ROOT);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
        formatter.setGroupingUsed(false);
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumIntegerDigits(1);
        return formatter;
    }

    private final CoreRuleInstance instance;
    private final Table issues;
    private final int rowCount;
    private final IntColumn recordIdColumn;
    private final List<String> displayVariables;
    private final int[] displayVariableIndexes;
    /**
     * Cleared at the start of every next call and refilled with that batch's diagnostics.
     */
    private final List<Diagnostic> batchDiagnostics = new ArrayList<>();

    /**
     * Index of the next issue row to turn into a diagnostic; only next advances it.
     */
    private int rowIndex;

    private DiagnosticGenerator(CoreRuleInstance instance,
                                Table issues,
                                int rowCount,
                                IntColumn recordIdColumn,
                                List<String> displayVariables,
                                int[] displayVariableIndexes) {
        this.instance = instance;
        this.issues = issues;
        this.rowCount = rowCount;
        this.recordIdColumn = recordIdColumn;
        this.displayVariables = displayVariables;
        this.displayVariableIndexes = displayVariableIndexes;
    }

    public static DiagnosticGenerator newInstance(CoreRuleInstance instance, Table issues) {
        int rowCount = issues.rowCount();
        // With no rows, hasNext is false from the start, so the null record column is never read.
        if (rowCount == 0) {
            return new DiagnosticGenerator(instance, issues, rowCount, null, Collections.emptyList(), new int[0]);
        }
        RuleDefinition rule = instance.getRule();
        List<String> displayVariables = getDisplayVariables(instance, issues, rule);
        // Resolved once here so that next reads cells by index rather than by name for every row;
        // the order matches displayVariables.
        int[] displayVariableIndexes = displayVariables.stream()
                .mapToInt(issues::columnIndex)
                .toArray();
        int recordIdColumnIndex = issues.columnIndex(DatasetImporter.RECORD_NUMBER_COLUMN);
        IntColumn recordIdColumn = issues.intColumn(recordIdColumnIndex);
        return new DiagnosticGenerator(instance, issues, rowCount, recordIdColumn, displayVariables, displayVariableIndexes);
    }

    // Output variables of the rule that are present as columns in the issues table
    private static List<String> getDisplayVariables(CoreRuleInstance instance,
                                                    Table issues,
                                                    RuleDefinition rule) {
        // A rule without an outcome gives no display variables; names are translated for this
        // domain before being checked against the issues table.
        return Optional.ofNullable(rule.getOutcome())
                .map(Outcome::getOutputVariables)
                .orElse(Collections.emptyList())
                .stream()
                .map(v -> RuleUtils.translateColumnName(instance.getDomainName(), v))
                .filter(issues::containsColumn)
                .collect(Collectors.toList());
    }

    public boolean hasNext() {
        return rowIndex < rowCount;
    }

    public DiagnosticBatch next() {
        batchDiagnostics.clear();
        // Stops at the batch size or after the last row, whichever comes first, leaving rowIndex
        // at the first row of the next batch.
        while (rowIndex < rowCount && batchDiagnostics.size() < DIAGNOSTIC_BATCH_SIZE) {
            // A LinkedHashMap keeps the values in the rule's output-variable order.
            Map<String, String> valueLookup = new LinkedHashMap<>();
            for (int variableIndex = 0; variableIndex != displayVariableIndexes.length; variableIndex++) {
                int columnIndex = displayVariableIndexes[variableIndex];
                String displayVariable = displayVariables.get(variableIndex);
                Object value = issues.get(rowIndex, columnIndex);
                String stringValue = formatValue(value);
                // If two output variables translate to the same column, the first one's value is
                // kept.
                valueLookup.putIfAbsent(displayVariable, stringValue);
            }
            int recordId = recordIdColumn.getInt(rowIndex);
            DataDetailsImpl dataDetails = new DataDetailsImpl(recordId);
            Diagnostic diagnostic = new DiagnosticImpl(instance.getRule(), instance.getSourceDetails(), dataDetails, valueLookup);
            batchDiagnostics.add(diagnostic);
            rowIndex++;
        }
        return new DiagnosticBatch(batchDiagnostics);
    }

    /**
     * Doubles go through the shared formatter, so 3.0 prints as "3"; null becomes an empty string
     * and any other value uses its toString.
     */
    private static String formatValue(Object value) {
        if (value instanceof Double) {
            double doubleValue = (Double) value;
            return NUMBER_FORMATTER.get().format(doubleValue);
        } else {
            return Objects.toString(value, "");
        }
    }
}
