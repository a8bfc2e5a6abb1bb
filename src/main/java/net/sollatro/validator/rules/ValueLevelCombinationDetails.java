package net.sollatro.validator.rules;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data structure for an individual value level combination.
 */
public final class ValueLevelCombinationDetails {
    /**
     * The name of the dataset being validated.
     */
    @Nonnull
    private final String datasetName;

    /**
     * The name of the combination as found in the ruleset.
     */
    @Nonnull
    private final String combinationName;

    /**
     * The impact of the value level combination.
     */
    @Nullable
    private final String impact;

    /**
     * Constructor.
     *
     * @param datasetName the name of the dataset being validated
     * @param combinationName the name of the combination as found in the ruleset
     * @param impact the impact of the value level combination
     */
    public ValueLevelCombinationDetails(@Nonnull String datasetName, @Nonnull String combinationName,
    		@Nullable String impact) {
        // No null check is made, so the @Nonnull contract rests on callers.
        this.datasetName = datasetName;
        this.combinationName = combinationName;
        // A null impact means the combination name carried no recognised impact suffix.
        this.impact = impact;
    }

    /**
     * Returns the name of the dataset being validated.
     *
     * @return the name of the dataset being validated
     */
    @Nonnull
    public String getDatasetName() {
        return datasetName;
    }

    /**
     * Returns the name of the combination as found in the ruleset.
     *
     * @return the name of the combination as found in the ruleset
     */
    @Nonnull
    public String getCombinationName() {
        return combinationName;
    }

    /**
     * Returns the impact of the value level combination.
     *
     * @return the impact of the value level combination
     */
    @Nullable
    public String getImpact() {
        return impact;
    }
}
