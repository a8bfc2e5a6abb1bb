/*
 * Yields 1 when the single argument is text that DateTimeFormatterParser.parseFormat accepts by
 * returning a non-null result, and 0 otherwise.
 */
package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.functions.dates.DateTimeFormatterParser;

public class ValidDateFormat extends AbstractFunction {
    public static final String FUNCTION_NAME = "VALIDDATEFORMAT";

    ValidDateFormat(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 1, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        DataEntry arg = this.getArgumentValue(record, 0);

        // An argument without a value, or of any type other than Text (numbers included), yields 0
        // without calling parseFormat.
        if (!arg.hasValue() || arg.getDataType() != DataEntry.DataType.Text) {
            return factory.create(0);
        }

        String format = arg.getValue().toString();
        boolean isValid = DateTimeFormatterParser.parseFormat(format) != null;
        return factory.create(isValid ? 1 : 0);
    }
}
