/*
 * Yields 1 when the first argument's text contains the second's, and 0 otherwise. Both values are
 * read from the record through the argument functions at indices 0 and 1.
 */
package net.sollatro.validator.rules.expressions.functions;

import net.sollatro.validator.data.DataEntry;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataRecord;

import org.apache.commons.lang3.StringUtils;

/**
 * Function that determines whether string x contains string y.
 * Example: Contains("qwerty", "ert") -> 1
 * Example: Contains("qwerty", "tye") -> 0
 *
 */
public final class Contains extends AbstractFunction {

	public static final String FUNCTION_NAME = "CONTAINS";

	public Contains(final DataEntryFactory factory,
					final java.util.function.Function<DataRecord, DataEntry>[] arguments) {
		super(FUNCTION_NAME, factory, arguments, 2, false);
	}

	@Override
	public DataEntry compute(final DataRecord record) {
		DataEntry para1 = this.getArgumentValue(record, 0);
		DataEntry para2 = this.getArgumentValue(record, 1);

        String string1 = null;
        String string2 = null;

        // An argument without a value stays null. StringUtils.contains returns false when either
        // side is null, so a missing value on either side yields 0 rather than an error.
        if (para1.hasValue()) {
            string1 = para1.toString();
        }

        if (para2.hasValue()) {
            string2 = para2.toString();
        }

        return factory.create(StringUtils.contains(string1, string2) ? 1 : 0);
    }

}
