/*
 * Enumerates value types, each paired with a lowercase literal, and maps text back to a constant
 * by exact or case-insensitive lookup, returning null for null or unmatched input.
 */
package net.sollatro.validator.data.models.enums;

public enum DataType
{
	STRING("string"),
	INTEGER("integer"),
	DECIMAL("decimal"),
	FLOAT("float"),
	DOUBLE("double"),
	BOOLEAN("boolean");

	/**
	 * Switch case labels must be compile-time constants, so the literals are repeated here instead
	 * of reading each constant's literal field.
	 */
	private static final String STRING_LITERAL = "string";
	private static final String INTEGER_LITERAL = "integer";
	private static final String DECIMAL_LITERAL = "decimal";
	private static final String FLOAT_LITERAL = "float";
	private static final String DOUBLE_LITERAL = "double";
	private static final String BOOLEAN_LITERAL = "boolean";

	private final String literal;

	DataType(String literal)
	{
		this.literal = literal;
	}

	public String getLiteral()
	{
		return this.literal;
	}

	public static DataType parse(String value)
	{
		if (value == null)
		{
			return null;
		}

		// Exact match only: "String" matches no case and falls through to the final null.
		switch (value)
		{
			case STRING_LITERAL:
				return STRING;
			case INTEGER_LITERAL:
				return INTEGER;
			case DECIMAL_LITERAL:
				return DECIMAL;
			case FLOAT_LITERAL:
				return FLOAT;
			case DOUBLE_LITERAL:
				return DOUBLE;
			case BOOLEAN_LITERAL:
				return BOOLEAN;
		}

		return null;
	}

	/**
	 * Upper-cases the input and compares it with the constant names, so "Decimal" becomes
	 * "DECIMAL" and returns DECIMAL.
	 */
	public static DataType parseIgnoreCase(String value)
	{
		if (value == null)
		{
			return null;
		}

		switch (value.toUpperCase())
		{
			case "STRING":
				return STRING;
			case "INTEGER":
				return INTEGER;
			case "DECIMAL":
				return DECIMAL;
			case "FLOAT":
				return FLOAT;
			case "DOUBLE":
				return DOUBLE;
			case "BOOLEAN":
				return BOOLEAN;
		}

		return null;
	}
}
