package net.sollatro.validator.rules.expressions.functions;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.sollatro.validator.Text;
import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.EvaluationException;

/**
 * Adds a value (in days) to a given ISO 8601 date. 
 *
 */
public class DyAdd extends AbstractFunction {
	public static final String FUNCTION_NAME = "DYADD";

	DyAdd(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments, 2, false);
	}

	@Override
	public DataEntry compute(DataRecord record) {
		DataEntry lhs = this.getArgumentValue(record, 0);
		DataEntry rhs = this.getArgumentValue(record, 1);

		// The date is validated before the day count, so a bad date is reported even when the day
		// count is also bad.
		if (!lhs.hasValue() || !lhs.isDate()) {
			throw new EvaluationException(Text.get("Messages.InvalidDate"),
					String.format(Text.get("Descriptions.InvalidDate"), this.arguments[0], lhs.getDataType().toString()));
		}

		if (!rhs.hasValue() || !rhs.isNumeric()) {
			throw new EvaluationException(Text.get("Messages.RhsNaN"),
					String.format(Text.get("Descriptions.RhsNaN"), rhs.getDataType().toString()));
			
		}
		
		// Only the first ten characters are parsed, so any time part is dropped and the result is
		// a date only. For example, "2020-02-28T10:00" plus 1 gives "2020-02-29". The day count is
		// taken from its numeric value, so 2.0 adds two days and a fraction is dropped.
		LocalDate date = LocalDate.parse(lhs.toString().substring(0, "YYYY-MM-DD".length()), DateTimeFormatter.ISO_LOCAL_DATE);
		return factory.create(
				DateTimeFormatter.ISO_LOCAL_DATE.format(
						date.plusDays(rhs.getNumericValue().longValue()
						)
				)
		);
		
	}
}
