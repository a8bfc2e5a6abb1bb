package net.sollatro.validator.data;

/**
 * A source that cannot be found or read as its type.
 */
public class InvalidDataException extends Exception {

    public enum Codes {
        MissingSource,
        CannotParseSource,
        DuplicateVariable,
        NoVariables
    }

    private final Codes code;

    public InvalidDataException(Codes code) {
        // Without a message, the code's name is used, so MissingSource gives the message
        // "MissingSource".
        this(code, code.name());
    }

    public InvalidDataException(Codes code, String message) {
        super(message);
        this.code = code;
    }

    public Codes getCode() {
        return code;
    }
}
