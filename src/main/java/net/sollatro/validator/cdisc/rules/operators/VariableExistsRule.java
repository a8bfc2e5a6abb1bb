/*
 * Checks whether getColumnOrNull finds the rule's column and inverts the answer when not is set.
 * It passes that single boolean to evaluateTo, so the outcome depends on no cell value.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class VariableExistsRule extends Rule {
    private final boolean not;

    VariableExistsRule(final CoreRuleInstance instance, final Table work,
                       final CheckItem check, final boolean not) {
        super(instance, work, check);

        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter() {
        final Column<?> column = getColumnOrNull();

        boolean exists = column != null;

        if (not) {
            exists = !exists;
        }

        return evaluateTo(exists);
    }
}
