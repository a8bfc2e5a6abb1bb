/*
 * Tests a column for equality with another column or with a single check value, and passes the
 * result to maybeNot with the not flag. The comparison is numeric when both sides are numeric and
 * is text otherwise. Rows with a missing value on a compared side are left out before equality is
 * tested. A null column, a check list without exactly one value, or a check value that
 * getCheckValueAsString turns into null gives false.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public final class GenericEqualToRule extends Rule
{
    private final boolean not;

    GenericEqualToRule(CoreRuleInstance instance, Table work, CheckItem check, boolean not)
    {
        super(instance, work, check);

        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if (column == null)
            return evaluateToFalse();

        Column<?> otherColumn = getOtherColumn();
        // A named other column is used in place of the check values.
        if (otherColumn != null)
            return maybeNot(isEqualToOtherColumn(column, otherColumn), not);
        else
        {
            List<Object> checkValues = getCheckValues();
            if (checkValues.size() != 1)
                return evaluateToFalse();

            return maybeNot(isEqualToValue(column, checkValues.get(0)), not);
        }
    }

    private static Function<Table, Selection> isEqualToOtherColumn(Column<?> column, Column<?> otherColumn)
    {
        // numeric and string comparisons exclude missing values
        DoubleColumn doubleColumn = asDoubleColumn(column);
        if (doubleColumn != null)
        {
            DoubleColumn otherDoubleColumn = asDoubleColumn(otherColumn);
            if (otherDoubleColumn != null)
                return w -> doubleColumn.isNotMissing().and(otherDoubleColumn.isNotMissing()).and(doubleColumn.isEqualTo(otherDoubleColumn));

            // not a numeric column
        }

        // Reached when either column isn't numeric, so a numeric column paired with a text column
        // is compared as text.
        StringColumn stringColumn = castToStringColumn(column);
        StringColumn otherStringColumn = castToStringColumn(otherColumn);
        return w -> stringColumn.isNotMissing().and(otherStringColumn.isNotMissing()).and(stringColumn.isEqualTo(otherStringColumn));
    }

    private Function<Table, Selection> isEqualToValue(Column<?> column, Object checkValue)
    {
        DoubleColumn doubleColumn = asDoubleColumn(column);
        if (doubleColumn != null)
        {
            Double doubleValue = tryConvertToDouble(checkValue);
            // Only a check value that converts to a double uses the numeric path. Any other value
            // is compared against the column as text.
            if (doubleValue != null)
                return w -> doubleColumn.isNotMissing().and(doubleColumn.isEqualTo(doubleValue));

            // not a numeric value
        }

        StringColumn stringColumn = castToStringColumn(column);
        String value = getCheckValueAsString(checkValue);
        // With no text to compare against, the rule evaluates to false and builds no filter.
        if (value == null)
            return evaluateToFalse();

        return w -> stringColumn.isNotMissing().and(stringColumn.isEqualTo(value));
    }
}
