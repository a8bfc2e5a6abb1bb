package net.sollatro.validator.rules.expressions;

/**
 * An exception indicating that a syntax error has been encountered.
 *
 */
@SuppressWarnings("serial")
public class SyntaxException extends IllegalArgumentException {

	/**
	 * Constructor for SyntaxException.
	 * 
	 * @param message String
	 */
	public SyntaxException(String message) {
		// Unchecked because it extends IllegalArgumentException, so callers need not declare it.
		super(message);
	}

}
