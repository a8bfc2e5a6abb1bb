package net.sollatro.validator.rules.expressions.functions;

import java.math.BigDecimal;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Function for adding 2 numeric values.
 *
 */
public class Add extends AbstractBinaryNumericFunction {
	public static final String FUNCTION_NAME = "ADD";

	/**
	 * Creates new {@code Add} function object.
	 * 
	 * @param factory   data entry factory
	 * @param arguments function arguments
	 */
	Add(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments);
	}

	@Override
	protected BigDecimal compute(BigDecimal lhs, BigDecimal rhs) {
		// BigDecimal addition is exact and keeps the larger operand scale, e.g. 1.5 + 2.25 = 3.75
		// and 1.10 + 2 = 3.10.
		return lhs.add(rhs);
	}

}
