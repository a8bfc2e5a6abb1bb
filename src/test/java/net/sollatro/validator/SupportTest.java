/*
 * Checks static helpers against sample inputs: the date/time patterns and the column-name
 * translation in RuleUtils, and the rounding in Values.
 */
package net.sollatro.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.util.Values;

import org.junit.jupiter.api.Test;

/**
 * The helpers the rules and sources rest on.
 */
class SupportTest {

    @Test
    void ruleDatePatternsAndColumnNames() {
        assertTrue(RuleUtils.isDateTime("2020-05-15T10:30:00.123+01:00"));
        // A date whose month is left as a dash still counts as a date/time.
        assertTrue(RuleUtils.isDateTime("2020---15"));
        assertFalse(RuleUtils.isDateTime(""));
        assertFalse(RuleUtils.isDateTime("2020-13"));
        assertFalse(RuleUtils.isDateTime("2020-05-15T10:30Z"));
        // A time with an empty hour counts as incomplete, while a plain date or bare dashes do
        // not.
        assertTrue(RuleUtils.isIncompleteDateTime("2020-05-15T-:30"));
        assertFalse(RuleUtils.isIncompleteDateTime("2020-05-15"));
        assertFalse(RuleUtils.isIncompleteDateTime("--"));
        // Two leading dashes are replaced by the domain code; a name without them passes through
        // unchanged, and null gives null.
        assertEquals("LBTESTCD", RuleUtils.translateColumnName("LB", "--TESTCD"));
        assertEquals("USUBJID", RuleUtils.translateColumnName("LB", "USUBJID"));
        assertNull(RuleUtils.translateColumnName("LB", null));
    }

    @Test
    void roundingKeepsSignificantFractionDigits() {
        // Rounding keeps two significant fraction digits, not two decimal places: 0.00456 keeps
        // its leading zeros and becomes 0.0046.
        assertEquals(1.23, Values.round(1.23456, 2));
        assertEquals(0.0046, Values.round(0.00456, 2));
        assertEquals(-2.57, Values.round(-2.5678, 2));
        // A whole number stays whole.
        assertEquals(3.0, Values.round(3.0, 2));
    }
}
