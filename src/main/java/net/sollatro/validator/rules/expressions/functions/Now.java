/*
 * Returns the current wall-clock time in milliseconds since the epoch, read from
 * System.currentTimeMillis on each evaluation. The record is ignored, so two evaluations of the
 * same record can give different results.
 */
package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Returns the current time in milliseconds since the epoch. Accepts no parameters.
 *
 */
public class Now extends AbstractFunction {

    public static final String FUNCTION_NAME = "NOW";

    Now(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 0, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        long epochMillis = System.currentTimeMillis();
        return factory.create(epochMillis);
    }

}
