/*
 * Turns user-supplied date format strings into java.time formatters, parses date text with them
 * and converts the result to epoch milliseconds. parseFormat rewrites zone-offset tokens into
 * java.time pattern letters in a fixed order, then builds the formatter. parseDate builds on
 * parseFormat and returns null when the pattern is invalid or the text does not match.
 * extractToTimestamp starts from the current UTC time and overwrites it with whichever fields the
 * parse produced. The only shared state is the constant replacement table.
 */
package net.sollatro.validator.rules.expressions.functions.dates;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Builds {@link DateTimeFormatter}s from format strings, translating zone offset
 * tokens such as {@code +HH:MM} into the matching java.time pattern letters.
 */
public class DateTimeFormatterParser {
    /**
     * Every member is static, so instances are blocked.
     */
    private DateTimeFormatterParser() { }

    /**
     * Keys are regular expressions, applied in insertion order, so longer tokens must stay ahead
     * of their prefixes. If "\\+HH" ran first, "+HH:MM" would become "x:MM" instead of "xxx". For
     * example, "HH:mm+HH:MM" skips the first three rules and becomes "HH:mmxxx" at the "+HH:MM"
     * rule.
     */
    private static final Map<String, String> ZONE_REPLACEMENTS = new LinkedHashMap<>();

    static {
        ZONE_REPLACEMENTS.put("\\+HH:MM:ss", "xxxxx");
        ZONE_REPLACEMENTS.put("\\+HHMMss", "xxxx");
        ZONE_REPLACEMENTS.put("\\+HHMM", "xx");
        ZONE_REPLACEMENTS.put("\\+HH:MM", "xxx");
        ZONE_REPLACEMENTS.put("\\+HH:mm", "xxx");
        ZONE_REPLACEMENTS.put("\\+HHmm", "xx");
        ZONE_REPLACEMENTS.put("\\+HH", "x");
        // Anchored with $ so only a trailing Z is rewritten, to the letter X, which parses a
        // literal Z as a zero offset.
        ZONE_REPLACEMENTS.put("Z$", "X");
    }

    /**
     * Returns null when DateTimeFormatter.ofPattern rejects the rewritten pattern with
     * IllegalArgumentException. A null format is not caught and fails with NullPointerException at
     * the first replaceAll.
     */
    @Nullable
    public static DateTimeFormatter parseFormat(String format) {
        try {
            String pattern = format;

            for (Map.Entry<String, String> entry : ZONE_REPLACEMENTS.entrySet()) {
                // The replacement values contain no $ or backslash, so replaceAll inserts them
                // literally.
                pattern = pattern.replaceAll(entry.getKey(), entry.getValue());
            }

            return DateTimeFormatter.ofPattern(pattern);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the raw parsed fields rather than a concrete date type, so callers must check
     * isSupported before reading a field. Null means either an invalid format or text that does
     * not match it.
     */
    @Nullable
    public static TemporalAccessor parseDate(String date, String format) {
        DateTimeFormatter formatter = parseFormat(format);

        if (formatter == null) {
            return null;
        }

        try {
            return formatter.parse(date);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Returns a timestamp (in milliseconds) based on the format passed in.
     * Missing date fields are taken from the current UTC date
     * ({@link OffsetDateTime#now}); missing time fields default to zero.
     *
     * @param date the string date to attempt
     * @param format the format to use to parse the date
     * @return timestamp for the date or null on error
     */
    @Nullable
    public static Long extractToTimestamp(String date, String format) {
        TemporalAccessor parsedDate = parseDate(date, format);

        if (parsedDate == null) {
            return null;
        }

        // The starting point is now in UTC, so a format without year, month or day takes those
        // from today's UTC date.
        OffsetDateTime resultingTime = OffsetDateTime.now(ZoneOffset.UTC);

        if (parsedDate.isSupported(ChronoField.YEAR)) {
            resultingTime = resultingTime.withYear(parsedDate.get(ChronoField.YEAR));
        }

        if (parsedDate.isSupported(ChronoField.MONTH_OF_YEAR)) {
            resultingTime = resultingTime.withMonth(parsedDate.get(ChronoField.MONTH_OF_YEAR));
        }

        if (parsedDate.isSupported(ChronoField.DAY_OF_MONTH)) {
            // Applied after the month, so the day is checked against the month already set. A day
            // that does not exist in that month makes withDayOfMonth throw DateTimeException.
            resultingTime = resultingTime.withDayOfMonth(parsedDate.get(ChronoField.DAY_OF_MONTH));
        }

        if (parsedDate.isSupported(ChronoField.HOUR_OF_DAY)) {
            resultingTime = resultingTime.withHour(parsedDate.get(ChronoField.HOUR_OF_DAY));
        } else {
            // Unlike the date fields, any missing time field is forced to zero rather than kept
            // from the current time.
            resultingTime = resultingTime.withHour(0);
        }

        if (parsedDate.isSupported(ChronoField.MINUTE_OF_HOUR)) {
            resultingTime = resultingTime.withMinute(parsedDate.get(ChronoField.MINUTE_OF_HOUR));
        } else {
            resultingTime = resultingTime.withMinute(0);
        }

        if (parsedDate.isSupported(ChronoField.SECOND_OF_MINUTE)) {
            resultingTime = resultingTime.withSecond(parsedDate.get(ChronoField.SECOND_OF_MINUTE));
        } else {
            resultingTime = resultingTime.withSecond(0);
        }

        if (parsedDate.isSupported(ChronoField.NANO_OF_SECOND)) {
            resultingTime = resultingTime.withNano(parsedDate.get(ChronoField.NANO_OF_SECOND));
        } else {
            resultingTime = resultingTime.withNano(0);
        }

        if (parsedDate.isSupported(ChronoField.OFFSET_SECONDS)) {
            // withOffsetSameLocal keeps the local fields and reinterprets them at the parsed
            // offset, which shifts the instant. For example, 10:00 parsed with +02:00 becomes
            // 08:00 UTC, while 10:00 with no offset stays 10:00 UTC.
            resultingTime = resultingTime.withOffsetSameLocal(ZoneOffset.ofTotalSeconds(parsedDate.get(ChronoField.OFFSET_SECONDS)));
        }
        // toEpochMilli drops any precision below one millisecond from the parsed nanoseconds.
        return resultingTime.toInstant().toEpochMilli();
    }
}
