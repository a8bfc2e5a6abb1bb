/*
 * Builds the table a rule is evaluated against by inner-joining the instance's own table with each
 * match dataset the rule lists, in the rule's order. Imported match data is looked up by domain
 * name. If the instance has no table, or a listed dataset is absent or has none, the build returns
 * null. A match dataset with the instance's own domain name is skipped instead of being joined to
 * itself.
 */
package net.sollatro.validator.cdisc.sources;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.MatchDataset;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;

import org.apache.commons.lang3.StringUtils;

import tech.tablesaw.api.Table;

public final class WorkTableBuilder {
    private WorkTableBuilder() {
        // Do nothing.
    }

    public static WorkTableBuilder newInstance() {
        return new WorkTableBuilder();
    }

    public Table build(final CoreRuleInstance instance, final List<SourceData> matchDatasets) {
        Table work = instance.getTable();

        if (work == null) {
            return null;
        }

        // When two entries share a domain name, the first one wins.
        final Map<String, SourceData> matchDatasetLookup = matchDatasets.stream().collect(
                Collectors.toMap(SourceData::getDomainName, v -> v, (x, y) -> x));
        final RuleDefinition rule = instance.getRule();

        for (MatchDataset matchDataset : rule.getMatchDatasets()) {
            final SourceData sourceData = matchDatasetLookup.get(matchDataset.getName());

            if (sourceData == null) {
                return null;
            }

            final Table match = sourceData.getTable();

            if (match == null) {
                return null;
            }

            if (StringUtils.equals(sourceData.getDomainName(), instance.getDomainName())) {
                continue;
            }

            // Each key is translated once per side, under the instance's domain and under the
            // match dataset's name, so one key list can name differently named columns in the two
            // tables.
            final String[] domainKeys = matchDataset.getKeys().stream().map(
                    k -> RuleUtils.translateColumnName(instance.getDomainName(), k)).toArray(String[]::new);
            final String[] matchKeys = matchDataset.getKeys().stream().map(
                    k -> RuleUtils.translateColumnName(matchDataset.getName(), k)).toArray(String[]::new);

            // This inner join allows clashing non-key column names and drops the match table's key
            // columns. Each join builds on the previous result.
            work = work.joinOn(domainKeys).inner(match, true, false, matchKeys);
        }

        return work;
    }
}
