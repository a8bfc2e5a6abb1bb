/*
 * Serves as the template for date comparison operators. buildFilter picks the column and compares
 * it either with another column or with a single check value, and subclasses supply the four
 * comparisons for numeric and text data. Numeric columns are compared as doubles. Otherwise both
 * sides are read as text, and only cells that RuleUtils.isDateTime accepts take part. A null
 * column, a check list without exactly one value, or a check value that isn't a date-time makes
 * the rule evaluate to false.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public abstract class DateComparisonRule extends Rule
{
    protected DateComparisonRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        if (column == null)
            return evaluateToFalse();

        // A named other column is used in place of the check values.
        Column<?> otherColumn = getOtherColumn();
        if (otherColumn != null)
            return compareDateToOtherColumn(column, otherColumn);
        else
        {
            List<Object> checkValues = getCheckValues();
            if (checkValues.size() != 1)
                return evaluateToFalse();

            Object value = checkValues.get(0);
            return compareDateToValue(column, value);
        }
    }

    private Function<Table, Selection> compareDateToOtherColumn(Column<?> column, Column<?> otherColumn)
    {
        DoubleColumn doubleColumn = asDoubleColumn(column);
        // A numeric left column needs a numeric right column. Mixing numeric with text gives
        // false, not a text comparison.
        if (doubleColumn != null)
        {
            DoubleColumn otherDoubleColumn = asDoubleColumn(otherColumn);
            if (otherDoubleColumn != null)
                return w -> compareToOtherColumn(doubleColumn, otherDoubleColumn);

            // not a numeric column
            return evaluateToFalse();
        }

        StringColumn stringColumn = castToStringColumn(column);
        StringColumn otherStringColumn = castToStringColumn(otherColumn);
        // Both cells must be date-times before the subclass comparison counts. A row whose other
        // cell isn't a date-time is excluded, whatever the comparison says.
        return w -> stringColumn.eval(RuleUtils::isDateTime)
                .and(otherStringColumn.eval(RuleUtils::isDateTime))
                .and(compareToOtherColumn(stringColumn, otherStringColumn));
    }

    protected abstract Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right);

    protected abstract Selection compareToOtherColumn(StringColumn left, StringColumn right);

    private Function<Table, Selection> compareDateToValue(Column<?> column, Object checkValue)
    {
        DoubleColumn doubleColumn = asDoubleColumn(column);
        if (doubleColumn != null)
        {
            // A value that can't be read as a double falls through to the text path.
            Double doubleValue = tryConvertToDouble(checkValue);
            if (doubleValue != null)
                return w -> compareToValue(doubleColumn, doubleValue);
        }

        StringColumn stringColumn = castToStringColumn(column);
        String stringValue = getCheckValueAsString(checkValue);
        // The check value is checked once here, before any row is read.
        if (!RuleUtils.isDateTime(stringValue))
            return evaluateToFalse();

        return w -> stringColumn.eval(RuleUtils::isDateTime)
                .and(compareToValue(stringColumn, stringValue));
    }

    protected abstract Selection compareToValue(DoubleColumn column, double value);

    protected abstract Selection compareToValue(StringColumn column, String value);
}
