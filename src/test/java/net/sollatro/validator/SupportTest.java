package net.sollatro.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.sparsebits.SparseBitSet;

import java.math.BigDecimal;

import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.data.RecordSet;
import net.sollatro.validator.data.SmallRecordSet;
import net.sollatro.validator.data.SparseRecordSet;
import net.sollatro.validator.rules.expressions.ComparisonUtils;
import net.sollatro.validator.util.Values;

import org.junit.jupiter.api.Test;

/**
 * The helpers the rules and sources rest on.
 */
class SupportTest {

    @Test
    void ruleDatePatternsAndColumnNames() {
        assertTrue(RuleUtils.isDateTime("2020-05-15T10:30:00.123+01:00"));
        assertTrue(RuleUtils.isDateTime("2020---15"));
        assertFalse(RuleUtils.isDateTime(""));
        assertFalse(RuleUtils.isDateTime("2020-13"));
        assertFalse(RuleUtils.isDateTime("2020-05-15T10:30Z"));
        assertTrue(RuleUtils.isIncompleteDateTime("2020-05-15T-:30"));
        assertFalse(RuleUtils.isIncompleteDateTime("2020-05-15"));
        assertFalse(RuleUtils.isIncompleteDateTime("--"));
        assertEquals("LBTESTCD", RuleUtils.translateColumnName("LB", "--TESTCD"));
        assertEquals("USUBJID", RuleUtils.translateColumnName("LB", "USUBJID"));
        assertNull(RuleUtils.translateColumnName("LB", null));
    }

    @Test
    void roundingKeepsSignificantFractionDigits() {
        assertEquals(1.23, Values.round(1.23456, 2));
        assertEquals(0.0046, Values.round(0.00456, 2));
        assertEquals(-2.57, Values.round(-2.5678, 2));
        assertEquals(3.0, Values.round(3.0, 2));
    }

    @Test
    void nearlyEqualUsesRelativeThenAbsoluteError() {
        assertTrue(ComparisonUtils.nearlyEqual(new BigDecimal("1.0"), new BigDecimal("1.00"), 0));
        assertTrue(ComparisonUtils.nearlyEqual(new BigDecimal("100"), new BigDecimal("100.1"), ComparisonUtils.DEFAULT_EPSILON));
        assertFalse(ComparisonUtils.nearlyEqual(new BigDecimal("100"), new BigDecimal("101"), ComparisonUtils.DEFAULT_EPSILON));
        assertTrue(ComparisonUtils.nearlyEqual(BigDecimal.ZERO, new BigDecimal("1E-50"), ComparisonUtils.DEFAULT_EPSILON));
        assertFalse(ComparisonUtils.nearlyEqual(BigDecimal.ZERO, new BigDecimal("0.001"), ComparisonUtils.DEFAULT_EPSILON));
    }

    @Test
    void smallRecordSetGrowsIntoASparseOne() {
        RecordSet set = new SmallRecordSet();
        for (int index = 0; index < 16; index++) {
            set = set.mark(index * 2);
        }
        assertTrue(set instanceof SmallRecordSet);
        SparseBitSet others = new SparseBitSet();
        others.set(2);
        others.set(3);
        set.andAgainst(others);
        assertEquals(1, others.cardinality());
        assertTrue(others.get(2));

        set = set.mark(100);
        assertTrue(set instanceof SparseRecordSet);
        SparseBitSet all = new SparseBitSet();
        set.orAgainst(all);
        assertEquals(17, all.cardinality());
        assertTrue(all.get(30) && all.get(100));
    }
}
