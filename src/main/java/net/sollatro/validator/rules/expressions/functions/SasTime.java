/*
 * Takes the time part of a combined date-time number as its remainder after division by
 * SasDateTime.TIME_FACTOR. It is the complement of SasDate's quotient.
 */
package net.sollatro.validator.rules.expressions.functions;

import java.math.BigDecimal;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Converts SasDateTime numeric to time numeric value.
 *
 */
public class SasTime extends SasDateTime {

	public static final String FUNCTION_NAME = "TIME";

	SasTime(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments);
	}

	@Override
	protected BigDecimal compute(BigDecimal dateTime) {
		// BigDecimal.remainder keeps the dividend's sign, so a negative date-time gives a negative
		// time part.
		return dateTime.remainder(SasDateTime.TIME_FACTOR);
	}

}
