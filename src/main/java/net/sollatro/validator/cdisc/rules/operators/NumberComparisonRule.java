/*
 * Serves as the template for numeric comparison operators. buildFilter requires a numeric column
 * and compares it either with another numeric column or with one check value that converts to a
 * double; subclasses supply the actual comparison. Anything else, including a non-numeric other
 * column or a value that won't convert, makes the rule evaluate to false. The filter lambdas
 * ignore their table argument and use the columns captured at build time.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.List;
import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public abstract class NumberComparisonRule extends Rule
{
    protected NumberComparisonRule(CoreRuleInstance instance, Table work, CheckItem check)
    {
        super(instance, work, check);
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        Column<?> column = getColumnOrNull();
        // Whenever asDoubleColumn gives no numeric column, the rule evaluates to false.
        DoubleColumn doubleColumn = asDoubleColumn(column);
        if (doubleColumn == null)
            return evaluateToFalse();

        Column<?> otherColumn = getOtherColumn();
        if (otherColumn != null)
        {
            DoubleColumn doubleOtherColumn = asDoubleColumn(otherColumn);
            if (doubleOtherColumn == null)
                return evaluateToFalse();

            // rows with a missing value on either side are excluded
            return w -> doubleColumn.isNotMissing().and(doubleOtherColumn.isNotMissing()).and(compareToOtherColumn(doubleColumn, doubleOtherColumn));
        }
        else
        {
            List<Object> checkValues = getCheckValues();
            if (checkValues.size() != 1)
                return evaluateToFalse();

            Double doubleCheckValue = tryConvertToDouble(checkValues.get(0));
            if (doubleCheckValue == null)
                return evaluateToFalse();

            // Unboxed once, so the lambda passes a primitive double to compareToValue.
            double primitiveValue = doubleCheckValue;
            return w -> doubleColumn.isNotMissing().and(compareToValue(doubleColumn, primitiveValue));
        }
    }

    protected abstract Selection compareToOtherColumn(DoubleColumn left, DoubleColumn right);

    protected abstract Selection compareToValue(DoubleColumn column, double value);
}
