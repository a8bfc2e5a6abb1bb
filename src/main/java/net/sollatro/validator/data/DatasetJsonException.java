package net.sollatro.validator.data;

/**
 * A wrapper to represent exceptions related to DatasetJson parsing.
 */
public final class DatasetJsonException extends RuntimeException {
    /**
     * Unchecked, so reader methods can throw it without declaring it, though the interfaces list
     * it for clarity.
     */
    public DatasetJsonException(final String message) {
        super(message);
    }

    public DatasetJsonException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
