/*
 * Parses the first argument's text with the pattern given in the second argument. It returns the
 * timestamp that DateTimeFormatterParser.extractToTimestamp derives from the two.
 */
package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.rules.expressions.functions.dates.DateTimeFormatterParser;

import org.apache.commons.lang3.StringUtils;

public class ToEpochMillis extends AbstractFunction {
    public static final String FUNCTION_NAME = "TO_EPOCH_MILLIS";

    ToEpochMillis(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 2, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        DataEntry dataEntry = this.getArgumentValue(record, 0);
        DataEntry formatDataEntry = this.getArgumentValue(record, 1);
        Object formatObj = formatDataEntry.getValue();

        // The format is checked before the value, so a null or blank format throws even when the
        // date itself is null.
        if (formatObj == null || StringUtils.isBlank(formatObj.toString())) {
            throw new IllegalArgumentException("Format is required");
        }

        Object valString = dataEntry.getValue();

        // null dates should remain null
        if (valString == null || StringUtils.isBlank(valString.toString())) {
            // NULL_ENTRY is returned directly rather than through the factory, so a missing or
            // blank date stays missing instead of becoming a number.
            return DataEntry.NULL_ENTRY;
        }

        Long time = DateTimeFormatterParser.extractToTimestamp(valString.toString(), formatObj.toString());
        return factory.create(time);

    }
}
