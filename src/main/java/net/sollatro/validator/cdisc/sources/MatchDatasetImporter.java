package net.sollatro.validator.cdisc.sources;

import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.MatchDataset;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InvalidDataException;
import net.sollatro.validator.data.SourceProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads a dataset to be joined to the rule's domain, or returns null when it cannot be used.
 */
public final class MatchDatasetImporter {
    private MatchDatasetImporter() {
        // Do nothing.
    }

    public static MatchDatasetImporter newInstance() {
        return new MatchDatasetImporter();
    }

    /**
     * Returns null if the dataset is absent, any join key is missing from either dataset, or
     * loading fails.
     */
    public SourceData importMatchDataset(final CoreRuleInstance instance, final MatchDataset matchDataset) {
        final SourceProvider provider = instance.getSourceProvider();

        if (!provider.containsSource(matchDataset.getName())) {
            // TODO: Log some kind of warning? Though this may not even be considered a problem at all.
            return null;
        }

        final SourceDetails domainDetails = instance.getSourceDetails();

        if (StringUtils.equals(instance.getDomainName(), matchDataset.getName())) {
            // If this is the same match as the source data, we can just reuse it.
            return instance.getSourceData();
        }

        // Before we open the match dataset, check that we're going to be able to satisfy the join keys with
        // this main dataset.
        final List<String> domainKeys = matchDataset.getKeys().stream().map(
                k -> RuleUtils.translateColumnName(instance.getDomainName(), k))
                .filter(domainDetails::hasVariable).collect(Collectors.toList());

        if (domainKeys.size() != matchDataset.getKeys().size()) {
            // Not all join keys are present in this domain.
            return null;
        }

        // Requested with replicate set to true; the replica's file is closed on every way out, as
        // the imported table no longer needs it.
        try (final DataSource matchDatasetSource = provider.getSource(matchDataset.getName(), true)) {
            matchDatasetSource.getVariables();
            final SourceDetails matchDetails = matchDatasetSource.getDetails();

            final List<String> matchKeys = matchDataset.getKeys().stream().map(
                    k -> RuleUtils.translateColumnName(matchDataset.getName(), k))
                    .filter(matchDetails::hasVariable).collect(Collectors.toList());

            if (matchKeys.size() != matchDataset.getKeys().size()) {
                // Not all join keys are present in the match dataset.
                return null;
            }

            final DatasetImporter importer = DatasetImporter.newInstance();

            // Match data never gets a record-number column.
            return importer.importSource(matchDatasetSource, false);
        } catch (InvalidDataException exception) {
            // TODO: Another case where we may want to log out some error to.
            return null;
        }
    }
}
