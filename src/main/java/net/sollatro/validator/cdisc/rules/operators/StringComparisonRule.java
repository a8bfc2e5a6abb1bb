/*
 * buildFilter resolves the checked column first, then tries getOtherColumn, and falls back to the
 * check values only when no second column is found. Both paths hand the real comparison to the two
 * abstract hooks. Non-string columns go through castToStringColumn, and a row with a missing value
 * on any compared side is never selected.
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

/**
 * Rule definition for comparing the values of one string column either to another
 * column or to the single value of the check item.
 */
public abstract class StringComparisonRule
    extends Rule
{
    protected StringComparisonRule(
        CoreRuleInstance instance,
        Table work,
        CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if(column == null)
        {
            return evaluateToFalse();
        }

        // This returns null when the check value is literal, is not a single string, names an
        // operation, or is not a column in the dataset. In any of those cases the value path below
        // runs.
        Column<?> otherColumn = getOtherColumn();
        if(otherColumn != null)
        {
            StringColumn stringColumn = castToStringColumn(column);
            StringColumn otherStringColumn = castToStringColumn(otherColumn);
            return w -> stringColumn
                .isNotMissing()
                .and(otherStringColumn.isNotMissing())
                .and(compareToOtherColumn(stringColumn, otherStringColumn));
        }

        List<Object> checkValues = getCheckValues();
        // Zero values, or several, leave nothing to compare, so no rows are selected.
        if(checkValues.size() != 1)
        {
            return evaluateToFalse();
        }

        StringColumn stringColumn = castToStringColumn(column);
        String value = getCheckValueAsString(checkValues.get(0));
        // A null check value yields a filter with no rows instead of a comparison against null.
        if(value == null)
        {
            return evaluateToFalse();
        }

        return w -> stringColumn
            .isNotMissing()
            .and(compareToValue(stringColumn, value));
    }

    protected abstract Selection compareToOtherColumn(
        StringColumn column,
        StringColumn otherColumn);

    protected abstract Selection compareToValue(
        StringColumn column,
        String checkValue);
}
