/*
 * Checks CdiscDateTime.parse on complete, partial, incomplete, offset and invalid ISO 8601 text.
 * Each case checks the precision reported, the java.time value from toTemporal and the text
 * toString writes back. Text it cannot accept gives null, not an exception.
 */
package net.sollatro.validator.temporal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

/**
 * Parsing CDISC ISO 8601 dates and times.
 */
class CdiscDateTimeTest {

    @Test
    void completeAndPartialValues() {
        // A fractional second gives NANOSECOND precision, and the .5 fraction becomes 500,000,000
        // nanoseconds.
        CdiscDateTime dateTime = CdiscDateTime.parse("2024-01-15T10:30:45.5");
        assertEquals(CdiscDateTimePrecision.NANOSECOND, dateTime.getPrecision());
        assertEquals(LocalDateTime.of(2024, 1, 15, 10, 30, 45, 500_000_000), dateTime.toTemporal());
        assertEquals("2024-01-15T10:30:45.5", dateTime.toString());

        // Shorter values map to the java.time type that fits: a full date to LocalDate, and a year
        // with a month to YearMonth.
        assertEquals(CdiscDateTimePrecision.DAY, CdiscDateTime.parse("2024-01-15").getPrecision());
        assertEquals(LocalDate.of(2024, 1, 15), CdiscDateTime.parse("2024-01-15").toTemporal());
        assertEquals(CdiscDateTimePrecision.MONTH, CdiscDateTime.parse("2024-01").getPrecision());
        assertEquals(YearMonth.of(2024, 1), CdiscDateTime.parse("2024-01").toTemporal());
        assertEquals(CdiscDateTimePrecision.MINUTE, CdiscDateTime.parse("2024-01-15T10:30").getPrecision());

        // A time-only value starts with T; toString drops the T, and toTemporal(true) gives a
        // LocalTime.
        CdiscDateTime time = CdiscDateTime.parse("T12:30");
        assertEquals(CdiscDateTimePrecision.MINUTE, time.getPrecision());
        assertEquals("12:30", time.toString());
        assertEquals(LocalTime.of(12, 30), time.toTemporal(true));
    }

    @Test
    void incompleteValues() {
        // A dash in place of the month marks it incomplete. Precision stops at the year while the
        // day is still kept, and toTemporal has no java.time value to return.
        CdiscDateTime dateTime = CdiscDateTime.parse("2024---15");
        assertTrue(dateTime.isMonthIncomplete());
        assertEquals(CdiscDateTimePrecision.YEAR, dateTime.getPrecision());
        assertEquals(15, dateTime.getDayOfMonth());
        assertEquals("2024---15", dateTime.toString());
        assertNull(dateTime.toTemporal());

        // With the year missing as well, precision is NONE.
        assertEquals(CdiscDateTimePrecision.NONE, CdiscDateTime.parse("----15").getPrecision());
        // A missing hour stops precision at the day, even though minutes follow.
        assertEquals(CdiscDateTimePrecision.DAY, CdiscDateTime.parse("2024-01-15T-:30").getPrecision());
    }

    @Test
    void offsetsAndUtc() {
        CdiscDateTime east = CdiscDateTime.parse("2024-01-15T10:30:00+05:30");
        assertEquals(ZoneOffset.ofHoursMinutes(5, 30), east.getOffset());
        assertEquals(OffsetDateTime.of(2024, 1, 15, 10, 30, 0, 0, ZoneOffset.ofHoursMinutes(5, 30)), east.toTemporal());
        assertEquals("2024-01-15T10:30:00+05:30", east.toString());

        // An offset written without a colon is accepted and written back with one.
        CdiscDateTime west = CdiscDateTime.parse("2024-01-15T10:30:00-0530");
        assertEquals(ZoneOffset.ofHoursMinutes(-5, -30), west.getOffset());
        assertEquals("2024-01-15T10:30:00-05:30", west.toString());

        // Z is kept apart from offsets: getOffset returns null unless called with true, which
        // gives UTC.
        CdiscDateTime utc = CdiscDateTime.parse("2024-01-15T10:30:00Z");
        assertTrue(utc.isUtc());
        assertNull(utc.getOffset());
        assertEquals(ZoneOffset.UTC, utc.getOffset(true));
    }

    @Test
    void invalidTextGivesNull() {
        assertNull(CdiscDateTime.parse(null));
        assertNull(CdiscDateTime.parse(""));
        // Rejected: a month of 13, a date in 1899, hour 25, an offset on a time that stops at
        // minutes, and a day/month/year layout.
        assertNull(CdiscDateTime.parse("2024-13-01"));
        assertNull(CdiscDateTime.parse("1899-12-31"));
        assertNull(CdiscDateTime.parse("2024-01-15T25:00"));
        assertNull(CdiscDateTime.parse("2024-01-15T10:30+05:00"));
        assertNull(CdiscDateTime.parse("15/01/2024"));
    }
}
