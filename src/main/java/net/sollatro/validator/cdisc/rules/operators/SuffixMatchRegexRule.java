/*
 * Selects non-missing cells of the rule's column whose trailing characters match a regular
 * expression. The single check value gives the pattern and the check's suffix gives how many
 * trailing characters are tested. buildFilter needs the column, exactly one value that
 * getCheckValueAsPattern turns into a pattern, and a non-null suffix; otherwise it returns
 * evaluateToFalse. The not flag inverts the match for each cell.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class SuffixMatchRegexRule extends Rule {
    private final boolean not;

    SuffixMatchRegexRule(final CoreRuleInstance instance, final Table work,
                        final CheckItem check, final boolean not) {
        super(instance, work, check);

        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter() {
        final Column<?> column = getColumnOrNull();

        if (column == null) {
            return evaluateToFalse();
        }

        final List<Object> checkValues = getCheckValues();

        if (checkValues.size() != 1) {
            return evaluateToFalse();
        }

        final Pattern pattern = getCheckValueAsPattern(checkValues.get(0));

        if (pattern == null) {
            return evaluateToFalse();
        }

        final Integer suffix = getCheck().getSuffix();

        if (suffix == null) {
            return evaluateToFalse();
        }

        final StringColumn stringColumn = castToStringColumn(column);
        Predicate<String> predicate = not ? (s -> !isSuffixMatch(pattern, suffix, s)) :
                                            (s -> isSuffixMatch(pattern, suffix, s));

        return w -> stringColumn.isNotMissing().and(stringColumn.eval(predicate));
    }

    /**
     * The method uses find, so an unanchored pattern may match anywhere inside the suffix. For
     * example, suffix 2 and pattern \d+ on "AE01" tests "01" and matches. Values shorter than the
     * suffix never match, so they are selected when not is set.
     */
    private static boolean isSuffixMatch(final Pattern pattern, final int suffixLength, final String value) {
        return value != null && value.length() >= suffixLength &&
                pattern.matcher(value.substring(value.length() - suffixLength)).find();
    }
}
