/*
 * Builds a row filter that selects non-missing cells of the rule's column whose string length
 * passes a comparison that a subclass supplies through test. The check must carry exactly one
 * value that converts to an integer. A missing column, a wrong number of check values or a value
 * that does not convert all fall back to evaluateToFalse.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public abstract class StringLengthComparisonRule extends Rule {
    protected StringLengthComparisonRule(final CoreRuleInstance instance, final Table work,
            final CheckItem check) {
        super(instance, work, check);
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

        final Object value = checkValues.get(0);
        final Integer length = tryConvertToInteger(value);

        if (length == null) {
            return evaluateToFalse();
        }

        final StringColumn stringColumn = castToStringColumn(column);
        // The length is unboxed once so each cell compares plain ints. For example, an expected
        // length of 8 with a greater-than test selects "STUDY-001", which has 9 characters.
        int primitiveLength = length;

        // TODO: Can we improve performance by able to testing for isNotMissing as a unary with AND.
        return w -> stringColumn.isNotMissing().and(stringColumn.eval(s ->
                        s != null && test(s.length(), primitiveLength)));
    }

    protected abstract boolean test(final int actualLength, final int expectedLength);
}
