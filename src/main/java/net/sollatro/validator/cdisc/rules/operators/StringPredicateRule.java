/*
 * Builds a row filter that applies a subclass's test to each non-missing cell of the rule's
 * column, with the single check value as the expected string. The not flag negates test for each
 * cell. Because the result is ANDed with isNotMissing, missing cells are never selected, whether
 * or not the test is negated. A missing column, more or fewer than one check value, or a value
 * that getCheckValueAsString turns into null all yield evaluateToFalse.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public abstract class StringPredicateRule extends Rule {
    private final boolean not;

    protected StringPredicateRule(final CoreRuleInstance instance, final Table work,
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

        final String value = getCheckValueAsString(checkValues.get(0));

        if (value == null) {
            return evaluateToFalse();
        }

        final StringColumn stringColumn = castToStringColumn(column);
        Predicate<String> predicate = not ? (s -> !test(s, value)) : s -> test(s, value);

        return w -> stringColumn.isNotMissing().and(stringColumn.eval(predicate));
    }

    protected abstract boolean test(final String actual, final String expected);
}
