/*
 * Yields 1 when the first argument's text parses under the pattern in the second argument, and 0
 * otherwise. DateTimeFormatterParser.parseDate decides whether the parse succeeds.
 */
package net.sollatro.validator.rules.expressions.functions;

import java.time.temporal.TemporalAccessor;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.functions.dates.DateTimeFormatterParser;

import org.apache.commons.lang3.StringUtils;

public class ValidDate extends AbstractFunction {
    public static final String FUNCTION_NAME = "VALIDDATE";

    ValidDate(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 2, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        DataEntry dataEntry = this.getArgumentValue(record, 0);
        DataEntry formatDataEntry = this.getArgumentValue(record, 1);
        Object formatObj = formatDataEntry.getValue();

        // A null or blank format throws instead of yielding 0, so only the date side can fail
        // quietly.
        if (formatObj == null || StringUtils.isBlank(formatObj.toString())) {
            throw new IllegalArgumentException("Format is required");
        }

        Object valString = dataEntry.getValue();

        // null or blank dates are not valid
        if (valString == null || StringUtils.isBlank(valString.toString())) {
            // ToEpochMillis keeps a missing value null, but here a missing or whitespace-only date
            // counts as invalid.
            return factory.create(0);
        }

        TemporalAccessor date = DateTimeFormatterParser.parseDate(valString.toString(), formatObj.toString());
        // Any non-null result from parseDate counts as valid, and null maps to 0.
        boolean itemSet = date != null;
        int ret = itemSet ? 1 : 0;
        return factory.create(ret);

    }
}
