/*
 * Selects rows whose value is in the check's list of values, or with not is outside it. The
 * comparison is numeric when the column and every listed value are numeric, and is text otherwise,
 * with an option to ignore case. The filter lambdas ignore their table argument and evaluate the
 * column captured when the filter is built.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class ContainedByRule extends Rule
{
    private final boolean caseInsensitive;
    private final boolean not;

    ContainedByRule(CoreRuleInstance instance, Table work, CheckItem check, boolean caseInsensitive, boolean not)
    {
        super(instance, work, check);

        this.caseInsensitive = caseInsensitive;
        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if (column == null)
            return evaluateToFalse();

        List<Object> values = getCheckValues();

        DoubleColumn doubleColumn = asDoubleColumn(column);
        if (doubleColumn != null)
        {
            Set<Number> doubleValues = values.stream()
                    .map(Rule::tryConvertToDouble)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            // The numeric path needs every check value to convert. Values that tryConvertToDouble
            // maps to null are filtered out, and equal values collapse in the set, so either case
            // makes the sizes differ. For [1, 2] the set holds two doubles and the sizes match;
            // for [1, 1] they differ and the code falls through to text.
            if (doubleValues.size() == values.size())
            {
                if (not)
                    return w -> doubleColumn.isNotMissing().and(doubleColumn.isNotIn(doubleValues));
                else
                    return w -> doubleColumn.isNotMissing().and(doubleColumn.isIn(doubleValues));
            }
        }

        StringColumn stringColumn = castToStringColumn(column);
        // Null check values are removed here instead of being kept as a null entry in the set.
        Set<String> stringValues = values.stream()
                .map(o -> Objects.toString(o, null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        if (caseInsensitive)
        {
            // Each cell is tried against every listed value with equalsIgnoreCase, so a cell "abc"
            // is matched by a listed "ABC".
            if (not)
                return w -> stringColumn.isNotMissing().and(stringColumn.eval(s -> stringValues.stream().noneMatch(v -> v.equalsIgnoreCase(s))));
            else
                return w -> stringColumn.eval(s -> stringValues.stream().anyMatch(v -> v.equalsIgnoreCase(s)));
        }
        else
        {
            if (not)
                return w -> stringColumn.isNotMissing().and(stringColumn.isNotIn(stringValues));
            else
                return w -> stringColumn.isIn(stringValues);
        }
    }
}
