/*
 * Yields 0 when the record marks the variable named by the single argument as transient, and 1
 * otherwise.
 */
package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Whether or not the given variable exists in the context of this rule
 *
 */
public class Exists extends AbstractFunction {

    public static final String FUNCTION_NAME = "EXISTS";

    Exists(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 1, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        // The argument's text is used as the variable name, and only the record's isTransient
        // answer decides the result.
        String varName = this.getArgumentValue(record, 0).toString();

        if (record.isTransient(varName)) {
            return factory.create(0);
        }

        return factory.create(1);

    }
}
