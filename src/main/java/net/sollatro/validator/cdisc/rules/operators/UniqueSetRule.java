/*
 * Selects cells of the rule's column by how many non-missing values it has in each group formed by
 * the columns named in the check values. The count must be exactly one normally, or more than one
 * when not is set. applyUniqueSet does the counting and matching with distinct counting turned
 * off.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class UniqueSetRule extends UniqueRule {
    private final boolean not;

    UniqueSetRule(final CoreRuleInstance instance, final Table work,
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

        final List<String> groupByNames = getCheckValuesAsStrings();
        // Names that resolve to no column are dropped silently instead of failing the rule.
        final List<Column<?>> groupBy = groupByNames.stream().map(this::getColumnOrNull)
                .filter(Objects::nonNull).collect(Collectors.toList());

        return applyUniqueSet(column, groupBy, !not, false);
    }
}
