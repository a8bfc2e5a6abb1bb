package net.sollatro.validator.data;

import java.math.BigDecimal;

import net.sollatro.validator.api.model.ValidationOptions;

/**
 * Turns the values the sources read into data entries.
 */
public final class DataEntryFactory {

    private static final String DECIMAL_COUNT_PROPERTY = "Engine.DecimalCount";
    private static final int DEFAULT_DECIMAL_COUNT = 8;

    private final int decimalCount;

    /**
     * The decimal count comes from the "Engine.DecimalCount" option; a missing or unreadable value
     * keeps the default.
     */
    public DataEntryFactory(ValidationOptions options) {
        int count = DEFAULT_DECIMAL_COUNT;
        if (options.hasProperty(DECIMAL_COUNT_PROPERTY)) {
            try {
                // Any parsed integer is kept, including zero or a negative count.
                count = Integer.parseInt(options.getProperty(DECIMAL_COUNT_PROPERTY));
            } catch (NumberFormatException ex) {
                // Keep the default.
            }
        }
        this.decimalCount = count;
    }

    /**
     * The number of significant digits of a number's fraction that a source keeps when it rounds
     * the number with Values.round (0.00456 at 2 gives 0.0046).
     */
    public int getDecimalCount() {
        return decimalCount;
    }

    /**
     * Null and empty text have no value; a Number is numeric; anything else is text.
     */
    public DataEntry create(Object value) {
        if (value == null || "".equals(value)) {
            return DataEntry.NULL_ENTRY;
        }
        if (value instanceof BigDecimal) {
            return new DataEntry(value);
        }
        // This goes through the double's decimal text, so 0.1 stays 0.1, but a float is widened
        // first, so 0.1f becomes 0.10000000149011612.
        if (value instanceof Double || value instanceof Float) {
            return new DataEntry(BigDecimal.valueOf(((Number) value).doubleValue()));
        }
        // Other numbers keep only their long value, so any fraction is dropped.
        if (value instanceof Number) {
            return new DataEntry(BigDecimal.valueOf(((Number) value).longValue()));
        }
        // Anything else, such as a Boolean, becomes text through toString.
        return new DataEntry(value.toString());
    }
}
