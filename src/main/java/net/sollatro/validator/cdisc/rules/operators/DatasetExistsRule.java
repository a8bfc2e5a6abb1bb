/*
 * Reduces the whole rule to one boolean: whether the source provider holds a source with the
 * check's name, inverted when not is set.
 */
package net.sollatro.validator.cdisc.rules.operators;

import java.util.function.Function;

import net.sollatro.validator.cdisc.CoreRuleInstance;
import net.sollatro.validator.cdisc.rules.models.CheckItem;
import net.sollatro.validator.data.SourceProvider;

import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public final class DatasetExistsRule extends Rule
{
    private final boolean not;

    DatasetExistsRule(CoreRuleInstance instance, Table work, CheckItem check, boolean not)
    {
        super(instance, work, check);

        this.not = not;
    }

    @Override
    public Function<Table, Selection> buildFilter()
    {
        SourceProvider provider = getInstance().getSourceProvider();

        String domainName = getCheck().getName();
        boolean exists = provider.containsSource(domainName);

        // The answer doesn't depend on any row. For example, a missing source with not set yields
        // true.
        if (not)
            exists = !exists;

        return evaluateTo(exists);
    }
}
