/*
 * Takes the date part of a combined date-time number as its whole-number quotient by
 * SasDateTime.TIME_FACTOR.
 */
package net.sollatro.validator.rules.expressions.functions;

import java.math.BigDecimal;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Converts SasDateTime numeric to date numeric value.
 *
 */
public class SasDate extends SasDateTime {

	public static final String FUNCTION_NAME = "DATE";

	SasDate(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments);
	}

	@Override
	protected BigDecimal compute(BigDecimal dateTime) {
		// divideToIntegralValue truncates toward zero, so a negative date-time moves toward zero
		// rather than down.
		return dateTime.divideToIntegralValue(SasDateTime.TIME_FACTOR);
	}

}
