package net.sollatro.validator.rules.expressions.functions;

import java.time.Instant;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Returns the current time in UTC milliseconds since the epoch (Jan 1, 1970). Accepts no
 * parameters.
 *
 */
public class NowUTC extends AbstractFunction {

	public static final String FUNCTION_NAME = "NOW_UTC";

	NowUTC(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments, 0, false);
	}

	@Override
	public DataEntry compute(DataRecord record) {
		// Instant.now reads the system UTC clock. Epoch milliseconds do not depend on zone, so
		// this matches NOW, and it is read again on each call.
		long epochMillis = Instant.now().toEpochMilli();
		return factory.create(epochMillis);
	}

}
