/*
 * Turns a rule Operation into an OperationCheck by finding the operation's column in a source
 * table and computing a value set or an aggregate over it. The build method resolves the column
 * name, and then getOperationCheck picks the computation from the operator. Null comes back when
 * data is null, the column is absent, the operator is null or unknown, or a mean is asked of a
 * non-double column.
 */
package net.sollatro.validator.cdisc.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sollatro.validator.cdisc.rules.models.Operation;
import net.sollatro.validator.cdisc.sources.SourceData;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;

/**
 * A builder/factory for {@link OperationCheck} objects.
 * <br>
 *
 */
public final class OperationCheckBuilder {

    private OperationCheckBuilder() {
    }

    public static OperationCheckBuilder newInstance() {
        return new OperationCheckBuilder();
    }

    public OperationCheck build(Operation operation, SourceData data) {
        if (data == null) {
            return null;
        }
        Table table = data.getTable();
        // A name starting with "--" takes the domain as its prefix, for example domain "AE" and
        // name "--STDTC" give "AESTDTC"; other names are used as given.
        String name = RuleUtils.translateColumnName(data.getDomainName(), operation.getName());
        if (!table.containsColumn(name)) {
            return null;
        }
        Column<?> column = table.column(name);
        return getOperationCheck(column, operation);
    }

    private static OperationCheck getOperationCheck(Column<?> column, Operation operation) {
        String id = operation.getId();
        String operator = operation.getOperator();
        // Switching on a null string throws NullPointerException, so a missing operator returns
        // null before the switch.
        if (operator == null) {
            return null;
        }
        switch (operator) {
            case "distinct": {
                // The unique values are copied into a list, so the result holds each distinct
                // value once, in the order the column yields them.
                List<Object> values = new ArrayList<>(column.unique().asList());
                return OperationCheck.forValues(id, values);
            }
            case "max":
            case "max_date": {
                // The date variants share the plain max logic. Any column that is not DOUBLE is
                // cast to StringColumn, so it must hold text.
                if (column.type() == ColumnType.DOUBLE) {
                    DoubleColumn doubleColumn = (DoubleColumn) column;
                    // Missing entries are filtered out first. If nothing remains, null is reported
                    // and max is never called on an empty column.
                    doubleColumn = doubleColumn.where(doubleColumn.isNotMissing());
                    Double max = doubleColumn.isEmpty() ? null : doubleColumn.max();
                    return OperationCheck.forValue(id, max);
                }
                StringColumn stringColumn = (StringColumn) column;
                // Missing texts are empty strings, so they are dropped first as with doubles; an
                // all-missing or empty column gives null through orElse.
                stringColumn = stringColumn.where(stringColumn.isNotMissing());
                // Text is compared lexicographically, so ISO-style dates order by time, for
                // example "2020-01-05" is greater than "2019-12-31".
                String max = stringColumn.max(Comparator.nullsFirst(String::compareTo)).orElse(null);
                return OperationCheck.forValue(id, max);
            }
            case "min":
            case "min_date": {
                if (column.type() == ColumnType.DOUBLE) {
                    DoubleColumn doubleColumn = (DoubleColumn) column;
                    // As with max, missing entries are dropped, and an empty result gives null
                    // instead of calling min.
                    doubleColumn = doubleColumn.where(doubleColumn.isNotMissing());
                    Double min = doubleColumn.isEmpty() ? null : doubleColumn.min();
                    return OperationCheck.forValue(id, min);
                }
                StringColumn stringColumn = (StringColumn) column;
                // Missing texts are dropped first, or the empty string would be the minimum.
                stringColumn = stringColumn.where(stringColumn.isNotMissing());
                String min = stringColumn.min(Comparator.nullsFirst(String::compareTo)).orElse(null);
                return OperationCheck.forValue(id, min);
            }
            case "mean": {
                // A mean is computed only for double columns, after removing missing entries.
                if (column.type() == ColumnType.DOUBLE) {
                    DoubleColumn doubleColumn = (DoubleColumn) column;
                    doubleColumn = doubleColumn.where(doubleColumn.isNotMissing());
                    Double mean = doubleColumn.isEmpty() ? null : doubleColumn.mean();
                    return OperationCheck.forValue(id, mean);
                }
                // Text columns have no mean, so null is returned.
                return null;
            }
        }
        // Any operator not named in the switch falls through to null.
        return null;
    }

}
