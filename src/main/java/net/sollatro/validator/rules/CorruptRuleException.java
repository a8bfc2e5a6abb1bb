package net.sollatro.validator.rules;

/**
 * Exception class for transiently corrupted rules.
 */
public class CorruptRuleException extends Exception {
	/**
	 * Error state.
	 */
	public enum State {
		/**
		 * The error state is irrecoverable, the rule cannot be salvaged.
		 */
		Unrecoverable,

		/**
		 * The error state is temporary, the rule may still be repaired.
		 */
		Temporary
	}

	private final String description;
	private final String id;
	private final State state;
	
	/**
	 * Create a new CE exception with given message.
	 * 
	 * @param state the error state
	 * @param id the record ID
	 * @param message the error message
	 * @param description error description
	 */
	public CorruptRuleException(State state, String id, String message, String description) {
		// The message goes to the standard exception message, while the description is kept apart
		// so toString can join both.
		super(message);
		this.description = description;
		this.id = id;
		this.state = state;
	}
	
	/**
	 * Get the output for this exception.
	 *
	 * @return the output string
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Get the record ID that encountered error.
	 * 
	 * @return the id
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * Get the error state.
	 * 
	 * The state determines if the rule may still be tested against future records.
	 * 
	 * @return the error state
	 */
	public State getState() {
		return state;
	}
	
	@Override
	public String toString() {
		// The result reads "message: description"; a null description is printed as "null".
		return getMessage() + ": " + getDescription();
	}
}
