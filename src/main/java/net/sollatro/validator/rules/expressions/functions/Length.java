/*
 * Counts the characters of a value. A missing value counts 0, text counts its string length, and a
 * decimal counts its digits and minus sign but not its point.
 */
package net.sollatro.validator.rules.expressions.functions;

import java.math.BigDecimal;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

/**
 * Returns the length of the value passed.
 *
 */
public class Length extends AbstractFunction {
	public final static String FUNCTION_NAME = "LENGTH";

	Length(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments, 1, false);
	}

	@Override
	public DataEntry compute(DataRecord record) {
		DataEntry valueEntry = this.getArgumentValue(record, 0);
		// return the length of the input
		int length = getLength(valueEntry);
		return factory.create(length);
	}

	private int getLength(DataEntry valueEntry) {
		if (!valueEntry.hasValue()) {
			return 0;
		}
		if (valueEntry.isNumeric()) {
			BigDecimal value = ((BigDecimal) valueEntry.getValue());
			// Zero of any scale, such as 0.00, counts as a single character.
			if (value.signum() == 0) {
				return 1;
			}

			// Trailing zeros in the fraction are not counted, so 12.500 becomes 12.5 before
			// counting.
			if (value.scale() > 0) {
				value = value.stripTrailingZeros();
			}
			// At scale zero the precision equals the digit count. For example, -120 gives 3 digits
			// plus 1 for the sign, so 4.
			if (value.scale() == 0) {
				int length = value.precision();
				if (value.signum() < 0) {
					length = length + 1;
				}
				return length;
			}
			// A negative scale reaches this path: 100.0 strips to 1E+2, prints plainly as "100"
			// and counts 3. A fraction also comes here: "-1.5" is 4 characters, less the point, so
			// 3.
			String asString = value.toPlainString();
			int length = asString.length();
			int dotIndex = asString.indexOf('.');
			if (dotIndex >= 0) {
				// Do not count the dot as character
				length--;
			}
			return length;
		} else {
			String asString = valueEntry.toString();
			return asString.length();
		}

	}

}
