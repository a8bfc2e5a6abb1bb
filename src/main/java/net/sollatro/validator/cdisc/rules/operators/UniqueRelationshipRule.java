/*
 * Tests whether the rule's column and another column are in a one-to-one relationship by running
 * applyUniqueSet in both directions with distinct counting.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.Collections;
import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.QuerySupport;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class UniqueRelationshipRule extends UniqueRule {
    private final boolean not;

    public UniqueRelationshipRule(final CoreRuleInstance instance, final Table work,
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

        final Column<?> otherColumn = getOtherColumn();

        if (otherColumn == null) {
            return evaluateToFalse();
        }

        // first groups by the other column and keeps this column's values from groups with one
        // distinct value, or with more than one when not is set. second does the same with the two
        // columns swapped.
        Function<Table, Selection> first = applyUniqueSet(
                column, Collections.singletonList(otherColumn), !not, true);
        Function<Table, Selection> second = applyUniqueSet(
                otherColumn, Collections.singletonList(column), !not, true);

        // When negated, a row is selected if either direction is ambiguous; otherwise both
        // directions must hold. With rows (x,1) and (x,2), each other value has one distinct
        // partner, but x has two, so the AND selects nothing.
        if (not) {
            return QuerySupport.or(first, second);
        } else {
            return QuerySupport.and(first, second);
        }
    }
}
