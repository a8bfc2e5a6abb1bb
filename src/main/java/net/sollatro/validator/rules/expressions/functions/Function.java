package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataRecord;

/**
 * Expression function interface.
 *
 */
public interface Function {

	/**
	 * As an interface field this is implicitly public static final, so every implementing function
	 * shares it.
	 */
	static final int DIVISION_SCALE = 8;

	/**
	 * Returns function name.
	 * 
	 * @return function name
	 */
	String getName();

	/**
	 * Returns result of function evaluation.
	 * 
	 * @param record record which contains input values
	 * @return result value
	 */
	DataEntry compute(DataRecord record);

}
