/*
 * Supplies applyUniqueSet for the uniqueness operators. It counts a column's values per group of
 * other columns and keeps the groups whose count is exactly one, or above one when unique is
 * false. The values left in those groups become an isIn filter on the column. All summarizing and
 * joining happens once, when the filter is built; the returned function only tests membership and
 * ignores its table argument.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;

import tech.tablesaw.aggregate.AggregateFunctions;
import tech.tablesaw.aggregate.AnyIntAggregateFunction;
import tech.tablesaw.aggregate.Summarizer;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

public abstract class UniqueRule extends Rule {
    public UniqueRule(final CoreRuleInstance instance, final Table work,
                      final CheckItem check) {
        super(instance, work, check);
    }

    protected Function<Table, Selection> applyUniqueSet(final Column<?> column, final List<Column<?>> groupBy,
                                                        final boolean unique, final boolean distinct) {
        // Group columns are converted to strings and renamed to their source column's name, so the
        // summary's group columns can be matched by name against the work table.
        final StringColumn[] presentGroupBy = groupBy.stream().map(groupByColumn -> {
            StringColumn stringColumn = castToStringColumn(groupByColumn);
            stringColumn.setName(groupByColumn.name());

            return stringColumn;
        }).toArray(StringColumn[]::new);
        final AnyIntAggregateFunction aggregator = distinct ? AggregateFunctions.countUnique :
                AggregateFunctions.countNonMissing;

        Summarizer summarizer = getWork().summarize(column, aggregator);
        Table results = summarizer.by(presentGroupBy);

        final DoubleColumn count = results.doubleColumn(presentGroupBy.length);

        if (unique) {
            results = results.where(count.isEqualTo(1));
        } else {
            results = results.where(count.isGreaterThan(1));
        }

        // Only columns named in the work table are kept. Group columns that are numeric in the
        // work table are turned back from strings into doubles, so the join keys agree in type.
        List<Column<?>> convertedColumns = results.columns().stream()
                .filter((c) -> getWork().containsColumn(c.name())).map(c -> getWork().column(c.name()) instanceof  DoubleColumn ? (Column<?>) castToStringColumn(c).asDoubleColumn() : c)
                .collect(Collectors.toList());
        results = Table.create(results.name(), convertedColumns);

        final String[] groupByNames = groupBy.stream().map(Column::name).toArray(String[]::new);

        // The join keeps the work rows from surviving groups. With (A,1),(B,1),(C,2) grouped by
        // the second column, the counts are 2 and 1, so with unique set only C remains.
        Table filtered = getWork().joinOn(groupByNames).inner(results, false, false, groupByNames)
                .retainColumns(column.name());
        final Column<?> uniqueColumn = filtered.column(column.name());
        final DoubleColumn uniqueDoubleColumn = asDoubleColumn(uniqueColumn);

        if (uniqueDoubleColumn != null) {
            // Matching is by value, so a kept value also selects its rows in groups that failed.
            final Set<Number> targets = new HashSet<>(uniqueDoubleColumn.asList());

            return w -> ((DoubleColumn)column).isIn(targets);
        } else {
            final Set<String> targets = castToStringColumn(uniqueColumn).asSet();

            return w -> castToStringColumn(column).isIn(targets);
        }
    }
}
