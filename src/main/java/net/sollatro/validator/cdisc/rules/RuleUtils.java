package net.sollatro.validator.cdisc.rules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for dealing with various common aspects of CDISC validation rules.
 * <br>
 *
 */
public final class RuleUtils {

    private static final String INCOMPLETE_PLACEHOLDER = "-";
    /**
     * Each component is optional only after the previous one, and year through minute may be the
     * placeholder "-"; seconds, fractions and the time zone cannot be. For example
     * "2020-05-15T10:30:00.123+01:00" and "2020---15" both match.
     */
    private static final String DATE_TIME_REGEX = "(?<year>-|[0-9]{4})"
            + "(?:-(?<month>-|(?:0[1-9]|1[0-2]))"
            + "(?:-(?<day>-|(?:[0][1-9]|[12][0-9]|3[0-1]))"
            + "(?:T(?<hour>-|(?:[0-1][0-9]|2[0-3]))"
            + "(?::(?<minute>-|[0-5][0-9])"
            + "(?::(?<second>[0-5][0-9])"
            + "(?:\\.(?<fraction>[0-9]+))?"
            + "(?<tz>Z|[+-](?:[0-1][0-9]|2[0-3])(?::?[0-5][0-9])?)?)?)?)?)?)?";

    /**
     * Pattern is thread-safe by itself, so the per-thread copy only costs memory; matchers are
     * still created per call.
     */
    private static final ThreadLocal<Pattern> DATE_TIME_PATTERN =
            ThreadLocal.withInitial(() -> Pattern.compile(DATE_TIME_REGEX));

    private RuleUtils() {
    }

    /**
     * Translate the dash prefix literal ({@code "--"}) in the specified column name
     * into the provided {@code domain} name.
     *
     * @param domainName the domain name to translate the dash prefix with
     * @param name       the column name
     * @return the translated name
     */
    public static String translateColumnName(String domainName, String name) {
        if (StringUtils.startsWith(name, "--")) {
            // Only a leading "--" is replaced; for domain "LB", "--TESTCD" becomes "LBTESTCD", and
            // names without the prefix come back unchanged, including null.
            return domainName + name.substring(2);
        }
        return name;
    }

    /**
     * Determines if the specified value represents a CDISC date time value.
     *
     * @param value the value to check
     * @return {@code true} if the value is a date time value; {@code false} otherwise
     */
    public static boolean isDateTime(String value) {
        // Empty strings are rejected explicitly because the pattern would otherwise need a year or
        // placeholder to match.
        return value != null && !value.isEmpty() && DATE_TIME_PATTERN.get().matcher(value).matches();
    }

    /**
     * Determines if the specified value is an incomplete CDISC date time value.
     * <br>
     * An incomplete date time value is one where any component from year to minute is represented
     * using the character {@code '-'} (which is the placeholder character for incomplete
     * date time components).
     *
     * @param value the value to check
     * @return {@code true} if the value is an incomplete date time value; {@code false} otherwise
     */
    public static boolean isIncompleteDateTime(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        Matcher matcher = DATE_TIME_PATTERN.get().matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        return hasIncompleteParts(matcher);
    }

    /**
     * Groups for components absent from the value are null, and equals on the constant keeps those
     * null groups from matching the placeholder.
     */
    private static boolean hasIncompleteParts(Matcher matcher) {
        String year = matcher.group("year");
        if (INCOMPLETE_PLACEHOLDER.equals(year)) {
            return true;
        }
        String month = matcher.group("month");
        if (INCOMPLETE_PLACEHOLDER.equals(month)) {
            return true;
        }
        String day = matcher.group("day");
        if (INCOMPLETE_PLACEHOLDER.equals(day)) {
            return true;
        }
        String hour = matcher.group("hour");
        if (INCOMPLETE_PLACEHOLDER.equals(hour)) {
            return true;
        }
        String minute = matcher.group("minute");
        return INCOMPLETE_PLACEHOLDER.equals(minute);
    }

}
