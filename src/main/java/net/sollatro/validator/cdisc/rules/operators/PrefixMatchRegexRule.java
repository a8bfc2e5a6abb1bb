/*
 * Implements prefix_matches_regex and not_prefix_matches_regex, which Rule.create maps here with
 * not set to false and true. Each non-missing value has a regex tested against its first prefix
 * characters. An absent column, anything other than one check value, an invalid regex or a null
 * prefix each yield a filter that selects no rows.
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

public final class PrefixMatchRegexRule
    extends Rule
{
    private final boolean not;

    PrefixMatchRegexRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check,
        boolean not)
    {
        super(instance, work, check);
        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if(column == null)
        {
            return evaluateToFalse();
        }

        List<Object> checkValues = getCheckValues();
        if(checkValues.size() != 1)
        {
            return evaluateToFalse();
        }
        Pattern pattern = getCheckValueAsPattern(checkValues.get(0));
        if(pattern == null)
        {
            return evaluateToFalse();
        }
        Integer prefix = getCheck().getPrefix();
        if(prefix == null)
        {
            return evaluateToFalse();
        }

        StringColumn stringColumn = castToStringColumn(column);
        // With not set, values shorter than the prefix are also selected, because isPrefixMatch
        // returns false for them.
        Predicate<String> predicate = not
            ? s -> !isPrefixMatch(pattern, prefix, s)
            : s -> isPrefixMatch(pattern, prefix, s);

        return w -> stringColumn.isNotMissing()
            .and(stringColumn.eval(predicate));
    }

    private static boolean isPrefixMatch(Pattern pattern, int prefixLength, String string)
    {
        // The find() call searches the whole substring. With prefix 3 and value "ABCD", "ABC" is
        // tested, so pattern "B" matches; the value "AB" is too short and fails.
        return string != null
            && string.length() >= prefixLength
            && pattern.matcher(string.substring(0, prefixLength)).find();
    }
}
