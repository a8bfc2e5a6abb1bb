package net.sollatro.validator.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.sollatro.validator.ValidationSession;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InvalidDataException;
import net.sollatro.validator.data.SourceProvider;
import net.sollatro.validator.report.WritableRuleMetrics;
import net.sollatro.validator.settings.ConfigurationException;
import net.sollatro.validator.settings.RuleDefinition;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Validates that the value level combinations from within a
 * compatible cross-domain value level reference dataset actually match the data
 * included within any open domain datasets.
 */
public final class ValueLevelMatchValidationRule extends AbstractValidationRule {
    public static final String RULE_TYPE = "ValueLevelMatch";

    private static final String COMBINATION_PREFIX = "Value Level Combination";
    public static final String REJECT_IMPACT = "Reject";
    public static final String HIGH_IMPACT = "High";
    public static final String MEDIUM_IMPACT = "Medium";
    public static final String LOW_IMPACT = "Low";

    /**
     * An interface over any value level reference datasets that are compatible with
     * this rule.
     */
    @Nullable
    private final DataSource combinationSource;

    /**
     * A dataset-like view over the value level combinations found within the reference
     * datasets. Do not create this dataset until {@link #setup(SourceDetails, DataSource)} has been invoked.
     */
    @Nullable
    private CombinationDataset combinationDataset;

    /**
     * Create a new rule.
     *
     * @param definition the rule definition
     * @param session the validation session
     * @param metrics the rule metrics scope
     * @throws ConfigurationException if a precondition or postcondition could not be satisfied
     */
    public ValueLevelMatchValidationRule(@Nonnull RuleDefinition definition,
            @Nonnull ValidationSession session,
            @Nonnull WritableRuleMetrics.Scope metrics) throws ConfigurationException {
        // The rule targets single records and starts with no variable inclusions; those are added
        // in setup once the shared variables are known.
        super(definition, session, Target.Record, new String[]{}, metrics);

        SourceProvider referenceProvider = session.getReferenceProvider();
        String referenceName = definition.getProperty("Reference");
        // The combination source is fetched only when the provider knows the name; otherwise it
        // stays null and setup does nothing for every dataset.
        combinationSource = referenceProvider.containsSource(referenceName) ? referenceProvider.getSource(referenceName, true) : null;
    }

    @Override
    public void setup(SourceDetails entity, DataSource dataSource) {
        // If there is no configured value level reference data source, there is no work that needs to be done.
        if (combinationSource == null) {
            return;
        }
        // Setup always returns without throwing, leaving combinationDataset null, so
        // performValidation reports the rule as not applicable.
        try {
            // If we're unable to access the combination reference data source, there's no work that needs to be done.
            if (!combinationSource.test()) {
                return;
            }

            // Identify any of the value level variables that are represented within both the combination reference
            // data source and the current working dataset.
            Set<String> actualVariables = CombinationDataset.findValueLevelVariables(combinationSource, dataSource);

            // If no value level variables were represented within the current working dataset, there's no work that
            // needs to be done.
            if (actualVariables.isEmpty()) {
                return;
            }

            // Build what is effectively a dataset-like view over the compatible combinations found within the value
            // level references. This view will be used to match against the current working dataset.
            CombinationDataset.Builder builder = CombinationDataset.builder(actualVariables);
            // Records are read in batches until the source is drained, so all combinations are
            // loaded before any matching starts.
            while (combinationSource.hasRecords()) {
                List<DataRecord> records = combinationSource.getRecords();
                for (DataRecord record : records) {
                    builder.addCombination(record);
                }
            }
            combinationDataset = builder.build();
            // Inclusions are added only after a successful build, so a dataset with no shared
            // variables contributes none.
            addVariableInclusions(actualVariables);
        } catch (InvalidDataException ex) {
            // do nothing here, exception should be raised during runtime
        }
    }

    /**
     * Attempts to parse the combination details from a name specified for a value
     * level reference in a ruleset.
     *
     * @param referenceName the name specified for a value level reference in a ruleset
     * @param datasetName   the name of the current working dataset
     * @return a data structure containing the combination dataset name, combination name, and its
     *         impact
     */
    @Nullable
    public static ValueLevelCombinationDetails getCombinationName(@Nullable String referenceName,
            @Nonnull String datasetName) {
        // At most three tokens are made, so any further hyphens stay inside the combination name;
        // for "Value Level Combination - AE - Severe - Grade [High]" the parts are the prefix,
        // "AE" and "Severe - Grade [High]".
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(referenceName, "-", 3);
        // Blank tokens are dropped, so an empty middle part leaves fewer than three parts and the
        // name is rejected.
        List<String> processedParts = Optional.ofNullable(parts)
                .map(Stream::of)
                .orElse(Stream.empty())
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (processedParts.size() != 3) {
            return null;
        }

        // The prefix must match exactly, including case, while the dataset name below is compared
        // case-insensitively.
        if (!COMBINATION_PREFIX.equals(processedParts.get(0))) {
            return null;
        }

        if (!Strings.CI.equals(datasetName, processedParts.get(1))) {
            return null;
        }

        String fullCombinationName = StringUtils.stripToNull(processedParts.get(2));
        if (fullCombinationName == null) {
            return null;
        }

        final String[] impacts = new String[]{REJECT_IMPACT, HIGH_IMPACT, MEDIUM_IMPACT, LOW_IMPACT};
        // The first matching suffix wins and the stored impact uses the constant's spelling, so
        // "[high]" gives "High".
        for (String impact : impacts) {
            String suffix = "[" + impact + "]";
            if (Strings.CI.endsWith(fullCombinationName, suffix)) {
                String combinationName = Strings.CI.removeEnd(fullCombinationName, suffix);
                // Whitespace left before the suffix is stripped; "Grade [High]" becomes "Grade".
                combinationName = StringUtils.stripEnd(combinationName, null);
                // A name consisting of the suffix alone is rejected.
                if (StringUtils.isEmpty(combinationName)) {
                    return null;
                }

                return new ValueLevelCombinationDetails(datasetName, combinationName, impact);
            }
        }

        // Without a known suffix the whole text, brackets included, becomes the combination name.
        return new ValueLevelCombinationDetails(datasetName, fullCombinationName, null);
    }

    @Override
    protected byte performValidation(@Nonnull DataRecord thisRecord,
            @Nonnull RecordDiagnosticReporter reporter) throws CorruptRuleException {
        // -1: rule not applicable, 0: failed, 1: passed
        if (combinationDataset == null) {
            // Returned when setup found no usable reference or no shared variables.
            return -1;
        }

        if (!combinationDataset.isMatch(thisRecord)) {
            // Only non-matching records are reported as failures.
            reporter.accept(thisRecord);
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * A dataset-like view over combinations found within the configured value level
     * reference datasets and intended to assist in validating the current dataset
     * through an easy to use {@link #isMatch(DataRecord)} interface.
     */
    private static final class CombinationDataset {
        /**
         * The names of the various columns comprising a single row.
         */
        @Nonnull
        private final List<String> columnNames;

        /**
         * The various entries (or combinations) found within the combination dataset.
         */
        @Nonnull
        private final Set<List<String>> entries;

        /**
         * The builder's collections are copied, so later builder changes do not reach the built
         * dataset.
         */
        private CombinationDataset(@Nonnull Builder builder) {
            columnNames = new ArrayList<>(builder.columnNames);
            entries = new HashSet<>(builder.entries);
        }

        private static Set<String> findValueLevelVariables(@Nonnull DataSource combinationDataSource,
                @Nonnull DataSource dataSource) throws InvalidDataException {
            Set<String> combinationVariables = combinationDataSource.getVariables();
            Set<String> datasetVariables = dataSource.getVariables();

            // The result keeps only variables present in both sources; its iteration order is
            // unspecified, but the builder fixes one order for keys.
            return datasetVariables.stream()
                    .filter(combinationVariables::contains)
                    .collect(Collectors.toSet());
        }

        /**
         * Returns true if a combination-like row can be found for the current working dataset record.
         *
         * @param dataRecord the current working dataset record
         * @return true if a combination-like row can be found for the current working dataset record
         */
        public boolean isMatch(@Nonnull DataRecord dataRecord) {
            // The key uses the same column order the builder used, so lookups line up with stored
            // entries.
            List<String> values = toKey(dataRecord, columnNames);
            return entries.contains(values);
        }

        @Nonnull
        private static List<String> toKey(@Nonnull DataRecord dataRecord, @Nonnull Collection<String> columnNames) {
            // Each value is turned into a string; a null value stays null in the key, so it
            // matches only a combination whose value is missing as well.
            return columnNames.stream()
                    .map(dataRecord::getValue)
                    .map(value -> Objects.toString(value, null))
                    .collect(Collectors.toCollection(() -> new ArrayList<>(columnNames.size())));
        }

        @Nonnull
        public static Builder builder(@Nonnull Collection<String> columnNames) {
            // An empty column list would give one empty key matching every record, so it is
            // refused.
            if (columnNames.isEmpty()) {
                throw new IllegalArgumentException("At least one combination column name must be provided.");
            }

            return new Builder(columnNames);
        }

        /**
         * A builder class for creating an instance of an {@link CombinationDataset entry
         * combination dataset}.
         */
        public static final class Builder {
            /**
             * The names of the various columns found within each combination.
             */
            @Nonnull
            private final List<String> columnNames;

            /**
             * The various combinations (or entries) to be added to the combination dataset.
             */
            @Nonnull
            private final Set<List<String>> entries = new HashSet<>();

            private Builder(@Nonnull Collection<String> columnNames) {
                // The order is frozen here and shared by every key the builder makes.
                this.columnNames = new ArrayList<>(columnNames);
            }

            /**
             * Adds the provided value level reference dataset combination to the combination dataset backing this
             * builder.
             *
             * @param dataRecord the value level data record to be added as a combination
             */
            public void addCombination(@Nonnull DataRecord dataRecord) {
                List<String> values = toKey(dataRecord, columnNames);
                // Duplicate combinations collapse into one entry in the set.
                entries.add(values);
            }

            public CombinationDataset build() {
                return new CombinationDataset(this);
            }
        }
    }
}
