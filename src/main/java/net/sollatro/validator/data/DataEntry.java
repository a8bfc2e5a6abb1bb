package net.sollatro.validator.data;

import java.math.BigDecimal;

/**
 * One value of a record: a number, a text or no value.
 */
public final class DataEntry {

    /**
     * The one shared no-value entry; the factory and records hand it out instead of making new
     * empty entries.
     */
    public static final DataEntry NULL_ENTRY = new DataEntry(null);

    private final Object value;

    /**
     * Package-private, so code outside this package gets entries from DataEntryFactory or
     * NULL_ENTRY.
     */
    DataEntry(Object value) {
        this.value = value;
    }

    public boolean hasValue() {
        return value != null;
    }

    public boolean isNumeric() {
        return value instanceof BigDecimal;
    }

    /**
     * A BigDecimal when numeric, a String when text, null when there is no value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Numbers print in plain form without trailing zeros, so 5.10 prints as "5.1"; no value prints
     * as an empty string.
     */
    @Override
    public String toString() {
        if (isNumeric()) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
