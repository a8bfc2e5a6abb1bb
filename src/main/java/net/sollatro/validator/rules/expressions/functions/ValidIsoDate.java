package net.sollatro.validator.rules.expressions.functions;

import java.math.BigDecimal;
import java.time.temporal.Temporal;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.temporal.CdiscDateTime;

/**
 * Determines whether the given value is a valid ISO 8601 date/time value. Integer
 * values are treated as an hour (0-23) or otherwise as a year (1-9999).
 *
 */
public final class ValidIsoDate extends AbstractFunction {
    public static final String FUNCTION_NAME = "VALIDISODATE";

    public ValidIsoDate(DataEntryFactory factory, java.util.function.Function<DataRecord, DataEntry>[] arguments) {
        super(FUNCTION_NAME, factory, arguments, 1, false);
    }

    @Override
    public DataEntry compute(DataRecord record) {
        DataEntry dataEntry = this.getArgumentValue(record, 0);

        CdiscDateTime value = getCdiscDateTime(dataEntry);
        // The result is 1 only when the value converts to CdiscDateTime and toTemporal(true, true)
        // also returns non-null.
        Temporal temporal = value == null ? null : value.toTemporal(true, true);
        return factory.create(temporal == null ? 0 : 1);
    }

    /**
     * Returns {@link CdiscDateTime} of given {@code dataEntry} or {@code null} if it cannot
     * be converted to {@code CdiscDateTime}.
     */
    private static CdiscDateTime getCdiscDateTime(final DataEntry dataEntry) {
        // A value already recognised as temporal is used as is. The integer fallback below applies
        // only when it is not.
        CdiscDateTime value = dataEntry.getTemporalValue();
        if (value != null) {
            return value;
        }
        // Only the Integer data type falls back. Decimals, and text that is not temporal, give
        // null and so 0.
        if (dataEntry.getDataType() != DataEntry.DataType.Integer) {
            return null;
        }
        BigDecimal asDecimal = dataEntry.getNumericValue();
        // Integer values in the hour range are considered CDISC time values
        // (but not year values); other values in the year range are years
        long asLong = asDecimal.longValue();
        // The hour range is checked first, so 0 to 23 are never read as years. For example, 12 is
        // hour 12 and 2024 is year 2024.
        if (isValidHour(asLong)) {
            int hour = (int) asLong;
            return CdiscDateTime.builder()
                    .setHour(hour)
                    .build();
        } else if (isValidYear(asLong)) {
            int year = (int) asLong;
            return CdiscDateTime.builder()
                    .setYear(year)
                    .build();
        }
        return null;
    }

    private static boolean isValidHour(long asLong) {
        // Hours 0 to 23 inclusive.
        return asLong >= 0 && asLong < 24;
    }

    private static boolean isValidYear(long asLong) {
        // Years 1 to 9999 inclusive. Zero is taken as an hour above, and negative values or 10000
        // and above give null.
        return asLong > 0 && asLong < 10_000;
    }

}
