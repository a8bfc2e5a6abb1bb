/*
 * Picks the prototype that best fits a dataset and returns the item group that prototype names.
 * Each prototype becomes a Scorer, which rules the dataset out if its name fails the glob or if
 * any excluded variable is present. Otherwise the Scorer counts how many included variable globs
 * match at least one of the dataset's variables. find keeps the non-null scores, ranks
 * non-fallback prototypes above fallbacks and then by that count, and resolves the winner's item
 * group OID against the item groups of all configurations.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InvalidDataException;

import org.apache.commons.lang3.StringUtils;

public final class PrototypeSelector {

    private final Map<String, ItemGroup> itemGroupLookup;
    private final List<Scorer> scorers;

    private PrototypeSelector (Map<String, ItemGroup> itemGroupLookup, List<Scorer> scorers) {
        this.itemGroupLookup = itemGroupLookup;
        this.scorers = scorers;
    }

    public static PrototypeSelector newInstance (Collection<Configuration> configurations) {

        // Keyed by OID across all configurations; blank OIDs are skipped, and among duplicates the
        // first wins. A winning prototype whose OID is not in this map makes find return null.
        Map<String, ItemGroup> itemGroupLookup = configurations.stream()
                .map(Configuration::getItemGroups)
                .flatMap(Collection::stream)
                .filter((ig) -> !StringUtils.isBlank(ig.getOid()))
                .collect(Collectors.toMap(ItemGroup::getOid, (ig) -> ig, (x, y) -> x));

        // One scorer per prototype, in configuration order and then document order; this order
        // settles ties.
        List<Scorer> scorers = configurations.stream()
                .map(Configuration::getPrototypes)
                .flatMap(Collection::stream)
                .map(Scorer::create)
                .collect(Collectors.toList());

        return new PrototypeSelector(itemGroupLookup, scorers);

    }

    public ItemGroup find (DataSource source) {

        // Stream.max keeps the earlier element when two scores are equal, so among prototypes with
        // the same fallback flag and count, the one listed first wins.
        Prototype best = scorers.stream()
                .map((s) -> s.calculateScore(source))
                .filter(Objects::nonNull)
                .max(Score.COMPARATOR)
                .map(Score::getPrototype)
                .orElse(null);

        if (best == null) {
            return null;
        }

        return itemGroupLookup.get(best.getItemGroupOid());

    }

    private static final class Scorer {

        private final Prototype prototype;

        private final Predicate<String> datasetPredicate;
        private final List<String> exclusions;
        private final List<String> inclusions;

        /**
         * A fallback's "*" inclusion becomes ^.*$, so it scores 1 for any dataset that has at
         * least one variable, yet its score still ranks below every non-fallback score.
         */
        private final boolean fallback;

        private Scorer (Prototype prototype, Predicate<String> datasetPredicate, List<String> exclusions,
                        List<String> inclusions, boolean fallback) {

            this.prototype = prototype;

            this.datasetPredicate = datasetPredicate;
            this.exclusions = exclusions;
            this.inclusions = inclusions;

            this.fallback = fallback;

        }

        public static Scorer create (Prototype prototype) {

            Predicate<String> datasetPattern = getDatasetPredicate(prototype);

            // Example: the key variables "-__SEQ USUBJID *" give the exclusions [__SEQ] and the
            // inclusions [USUBJID, *].
            List<String> keys = getKeyVariables(prototype);
            List<String> exclusions = getExclusions(keys);
            List<String> inclusions = getInclusions(keys);


            // Consider a prototype a fallback if and only if it:
            // - does not have a dataset name,
            // - has no excluded variables, and
            // - has a single included variable ...
            // - ... which is the wildcard "*"

            boolean isFallback = StringUtils.isBlank(prototype.getDatasetName())
                    && exclusions.isEmpty()
                    && inclusions.size() == 1
                    && "*".equals(inclusions.get(0));

            return new Scorer(prototype, datasetPattern, exclusions, inclusions, isFallback);

        }

        private static Predicate<String> getDatasetPredicate (Prototype prototype) {

            if (StringUtils.isBlank(prototype.getDatasetName())) {
                // With no dataset name, the prototype applies to every dataset.
                return (s) -> true;
            }

            try {
                // Anchored so the glob must match the whole dataset name: "LB*" matches "LBCH" but
                // not "XLB".
                String datasetRegex = "^" + WildcardHelpers.toPattern(prototype.getDatasetName()) + "$";
                return Pattern.compile(datasetRegex).asPredicate();
            } catch (PatternSyntaxException exception) {
                // A name glob that cannot be compiled is treated like no name, so every dataset
                // passes.
                return (s) -> true;
            }

        }

        private static List<String> getKeyVariables (Prototype prototype) {

            String keyVariables = prototype.getKeyVariables();

            if (StringUtils.isBlank(keyVariables)) {
                return Collections.emptyList();
            }

            // StringUtils.split breaks the string on whitespace and drops empty tokens.
            return Arrays.stream(StringUtils.split(prototype.getKeyVariables()))
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        }

        private static List<String> getExclusions (List<String> keys) {
            // Strips the leading minus so what remains is a variable glob; a lone "-" becomes an
            // empty glob, which matches only an empty variable name.
            return keys.stream()
                    .filter((k) -> StringUtils.startsWith(k, "-"))
                    .map((k) -> StringUtils.removeStart(k, "-"))
                    .collect(Collectors.toList());
        }

        private static List<String> getInclusions (List<String> keys) {
            return keys.stream()
                    .filter((k) -> !StringUtils.startsWith(k, "-"))
                    .collect(Collectors.toList());
        }

        public Score calculateScore (DataSource source) {

            // The match is disqualified if the dataset name does not fit or any of the excluded variables are present.
            if (isExcluded(source)) {
                return null;
            }

            // A successful match must contain at least one of the listed key variables.
            try {

                Set<String> variables = source.getVariables();

                // Each inclusion counts once, however many variables it matches; for example, the
                // inclusions [USUBJID, LB*] against the variables USUBJID, LBTEST and LBORRES give
                // 2.
                int inclusionCount = (int) inclusions.stream()
                        .map((v) -> toVariablePattern(source, v))
                        .filter((p) -> variables.stream().anyMatch(p))
                        .count();

                // Zero matches, including the case of an empty inclusion list, mean the prototype
                // does not apply.
                if (inclusionCount == 0) {
                    return null;
                }

                // The fallback flag travels with the score so the comparator can rank it below
                // non-fallback matches.
                return new Score(prototype, inclusionCount, fallback);

            } catch (InvalidDataException | PatternSyntaxException exception) {
                // If the variables cannot be read or a glob fails to compile, only this prototype
                // is dropped; the search over the other prototypes goes on.
                return null;
            }

        }

        private boolean isExcluded (DataSource source) {
            return isDatasetExcluded(source) || hasExcludedVariable(source);
        }

        private boolean isDatasetExcluded (DataSource source) {
            return !datasetPredicate.test(source.getName());
        }

        private boolean hasExcludedVariable (DataSource source) {

            try {

                Set<String> variables = source.getVariables();

                return exclusions.stream()
                        .map((s) -> toVariablePattern(source, s))
                        .anyMatch((p) -> variables.stream().anyMatch(p));

            } catch (InvalidDataException | PatternSyntaxException exception) {
                // On these failures no variable exclusion applies; calculateScore reads the
                // variables again and returns null if that read fails.
                return false;
            }

        }

        /**
         * Builds a matcher for one variable glob after replacing every "__" with the dataset name;
         * for example, "__SEQ" on dataset LB matches only LBSEQ.
         */
        private static Predicate<String> toVariablePattern (DataSource source, String variable) {

            // "__" stands for the dataset name
            String updated = StringUtils.replace(variable, "__", source.getName());
            // Anchored so variable globs must match the whole name, like the dataset predicate.
            String regex = "^" + WildcardHelpers.toPattern(updated) + "$";
            Pattern pattern = Pattern.compile(regex);

            return pattern.asPredicate();

        }

    }

    private static final class Score {

        /**
         * Boolean order puts false before true, so the reversal makes fallback scores the lower
         * ones, and the inclusion count then decides; a non-fallback score of 1 beats a fallback
         * score of 5.
         */
        private static final Comparator<Score> COMPARATOR = Comparator.comparing(Score::isFallback, Comparator.reverseOrder())
                .thenComparingInt(Score::getInclusionCount);

        private final Prototype prototype;
        private final int inclusionCount;
        private final boolean fallback;

        public Score (Prototype prototype, int inclusionCount, boolean fallback) {
            this.prototype = prototype;
            this.inclusionCount = inclusionCount;
            this.fallback = fallback;
        }

        public Prototype getPrototype () {
            return prototype;
        }

        private int getInclusionCount () {
            return inclusionCount;
        }

        private boolean isFallback () {
            return fallback;
        }

    }

}
