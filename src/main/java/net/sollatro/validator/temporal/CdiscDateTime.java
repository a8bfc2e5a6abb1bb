package net.sollatro.validator.temporal;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a CDISC date/time with up to {@link CdiscDateTimePrecision#NANOSECOND} resolution.
 */
public final class CdiscDateTime {

  public static final String YEAR_GROUP_NAME = "year";
  public static final String MONTH_GROUP_NAME = "month";
  public static final String DAY_GROUP_NAME = "day";
  public static final String HOUR_GROUP_NAME = "hour";
  public static final String MINUTE_GROUP_NAME = "minute";
  public static final String SECOND_GROUP_NAME = "second";
  public static final String FRACTION_GROUP_NAME = "fraction";
  public static final String UTC_INDICATOR_GROUP_NAME = "utc";
  public static final String OFFSET_HOUR_GROUP_NAME = "offsethour";
  public static final String OFFSET_MINUTE_GROUP_NAME = "offsetminute";

  /**
   * Each field is either digits in its valid range or the "-" placeholder. Later fields are nested
   * optional groups, so a day can only appear after a month, and a month only after a year.
   */
  public static final String CDISC_DATE_REGEX =
      "(?<" + YEAR_GROUP_NAME + ">-|\\d{4})"
      + "(?:-(?<" + MONTH_GROUP_NAME + ">-|(?:0[1-9]|1[0-2]))"
      + "(?:-(?<" + DAY_GROUP_NAME + ">-|(?:0[1-9]|[12]\\d|3[0-1])))?)?";
  /**
   * The seconds field must be present before a fraction, a "Z" or an offset is allowed. The colon
   * in the offset is optional, so both "+0530" and "+05:30" match.
   */
  public static final String CDISC_TIME_REGEX =
      "(?<" + HOUR_GROUP_NAME + ">-|(?:[0-1]\\d|2[0-3]))"
      + "(?::(?<" + MINUTE_GROUP_NAME + ">-|[0-5]\\d)"
      + "(?::(?<" + SECOND_GROUP_NAME + ">-|[0-5]\\d)(?:\\.(?<" + FRACTION_GROUP_NAME + ">\\d+))?"
      + "(?:(?<" + UTC_INDICATOR_GROUP_NAME + ">Z)|(?<" + OFFSET_HOUR_GROUP_NAME + ">[+-](?:[0-1]\\d|2[0-3]))"
      + "(?::?(?<" + OFFSET_MINUTE_GROUP_NAME + ">[0-5]\\d))?)?)?)?";
  public static final String CDISC_DATE_TIME_REGEX = CDISC_DATE_REGEX + "(?<time>T" + CDISC_TIME_REGEX + ")?";

  /**
   * The leading "T" is optional, so a standalone time is accepted both as "12:30" and as "T12:30".
   */
  public static final Pattern CDISC_TIME_PATTERN = Pattern.compile("T?" + CDISC_TIME_REGEX);
  public static final Pattern CDISC_DATE_TIME_PATTERN = Pattern.compile(CDISC_DATE_TIME_REGEX);

  private static final String INCOMPLETE_PLACEHOLDER = "-";
  private static final String UTC_INDICATOR = "Z";

  private final Component offsetHour;
  private final Component offsetMinute;
  private final boolean utc;
  private final Component[] components;
  private final DateDataType dataType;
  private final CdiscDateTimePrecision precision;
  private final int hash;

  private CdiscDateTime(Builder builder,
                        @Nonnull DateDataType dataType,
                        @Nonnull CdiscDateTimePrecision precision) {
    this.offsetHour = builder.offsetHour;
    this.offsetMinute = builder.offsetMinute;
    this.utc = builder.utc;
    this.components = new Component[] {
        builder.year,
        builder.month,
        builder.day,
        builder.hour,
        builder.minute,
        builder.second,
        builder.nanosecond
    };
    this.dataType = dataType;
    this.precision = precision;
    // The hash is computed once because every field is final. It uses the same fields as equals.
    // dataType and precision are left out because they follow from these fields.
    this.hash = Objects.hash(
        components[CdiscDateTimePrecision.YEAR.getComponentIndex()],
        components[CdiscDateTimePrecision.MONTH.getComponentIndex()],
        components[CdiscDateTimePrecision.DAY.getComponentIndex()],
        components[CdiscDateTimePrecision.HOUR.getComponentIndex()],
        components[CdiscDateTimePrecision.MINUTE.getComponentIndex()],
        components[CdiscDateTimePrecision.SECOND.getComponentIndex()],
        components[CdiscDateTimePrecision.NANOSECOND.getComponentIndex()],
        this.utc,
        this.offsetHour,
        this.offsetMinute
    );
  }

  /**
   * Accepted years run from 1900 to 9999 inclusive. Four-digit years below 1900 are rejected
   * during parsing. The from and builder paths do not apply this check.
   */
  public static boolean isValidYear(int value) {
    return value >= 1900 && value < 10_000;
  }

  @Nullable
  public static CdiscDateTime parse(@Nullable String text) {
    if (text == null) {
      return null;
    }

    Matcher dateTimeMatcher = CDISC_DATE_TIME_PATTERN.matcher(text);
    // The date-time pattern is tried first. A bare "-" matches it as an incomplete year, so it is
    // treated as a date, not a time.
    if (dateTimeMatcher.matches()) {
      return parseDateTime(dateTimeMatcher);
    }

    Matcher timeMatcher = CDISC_TIME_PATTERN.matcher(text);
    // Text matching neither pattern gives null instead of an exception. The same happens when a
    // field fails to parse or the year is out of range.
    return timeMatcher.matches() ? parseTime(timeMatcher) : null;
  }

  private static CdiscDateTime parseDateTime(Matcher matcher) {
    String yearString = matcher.group(YEAR_GROUP_NAME);
    Component yearComponent = Component.parse(yearString);
    if (yearComponent.isInvalid()) {
      return null;
    }

    if (yearComponent.isPresent()) {
      int year = yearComponent.getValue();
      // The range check applies only to a numeric year. An incomplete "-" year is allowed through.
      if (!isValidYear(year)) {
        return null;
      }
    }

    String monthString = matcher.group(MONTH_GROUP_NAME);
    Component monthComponent = Component.parse(monthString);
    if (monthComponent.isInvalid()) {
      return null;
    }

    String dayString = matcher.group(DAY_GROUP_NAME);
    Component dayComponent = Component.parse(dayString);
    if (dayComponent.isInvalid()) {
      return null;
    }

    Builder builder = getTimeBuilder(matcher);
    if (builder == null) {
      return null;
    }

    builder.setYear(yearComponent);
    builder.setMonth(monthComponent);
    builder.setDayOfMonth(dayComponent);

    return builder.build();
  }

  private static CdiscDateTime parseTime(Matcher matcher) {
    Builder builder = getTimeBuilder(matcher);
    if (builder == null) {
      return null;
    }

    return builder.build();
  }

  private static Builder getTimeBuilder(Matcher matcher) {
    String hourString = matcher.group(HOUR_GROUP_NAME);
    Component hourComponent = Component.parse(hourString);
    if (hourComponent.isInvalid()) {
      return null;
    }

    String minuteString = matcher.group(MINUTE_GROUP_NAME);
    Component minuteComponent = Component.parse(minuteString);
    if (minuteComponent.isInvalid()) {
      return null;
    }

    String secondString = matcher.group(SECOND_GROUP_NAME);
    Component secondComponent = Component.parse(secondString);
    if (secondComponent.isInvalid()) {
      return null;
    }

    // Only parse the first 9 digits (nanosecond resolution)
    String fractionString = matcher.group(FRACTION_GROUP_NAME);
    // The fraction is cut to nine digits before parsing, so "123456789012" becomes "123456789".
    // Nine digits is nanosecond resolution, and it also keeps Integer.parseInt from overflowing on
    // a long run of digits.
    fractionString = StringUtils.substring(fractionString, 0, 9);
    Component fractionComponent = Component.parse(fractionString);
    if (fractionComponent.isInvalid()) {
      return null;
    }

    if (fractionComponent.isPresent()) {
      // The digits are fractional seconds, not a count of nanoseconds, so they are right-padded
      // before conversion. "5" becomes 500000000 ns and "12" becomes 120000000 ns. The result is
      // at most 999999999, so the int cast cannot overflow.
      int nanos = (int)toNanos(fractionString);
      fractionComponent = new Component(nanos);
    }

    String utcIndicatorString = matcher.group(UTC_INDICATOR_GROUP_NAME);
    boolean isUtc = UTC_INDICATOR.equals(utcIndicatorString);

    String offsetHourString = matcher.group(OFFSET_HOUR_GROUP_NAME);
    // A leading '+' is removed, so only a '-' sign reaches the parser. "+05" is stored as 5 and
    // "-05" as -5.
    offsetHourString = StringUtils.removeStart(offsetHourString, "+");
    Component offsetHourComponent = Component.parse(offsetHourString);
    if (offsetHourComponent.isInvalid()) {
      return null;
    }

    String offsetMinuteString = matcher.group(OFFSET_MINUTE_GROUP_NAME);
    Component offsetMinuteComponent = Component.parse(offsetMinuteString);
    if (offsetMinuteComponent.isInvalid()) {
      return null;
    }

    // The offset minute takes the sign of the offset hour, so "-05:30" is stored as -5 and -30,
    // and "-00:30" as 0 and -30. ZoneOffset.ofHoursMinutes needs both parts to have the same sign,
    // and toString relies on that too.
    if (StringUtils.startsWith(offsetHourString, "-")) {
      offsetMinuteComponent = offsetMinuteComponent.negate();
    }

    Builder builder = new Builder();
    builder.setHour(hourComponent);
    builder.setMinute(minuteComponent);
    builder.setSecond(secondComponent);
    builder.setNanosecond(fractionComponent);
    builder.setUtc(isUtc);
    builder.setOffsetHour(offsetHourComponent);
    builder.setOffsetMinute(offsetMinuteComponent);

    return builder;
  }

  /**
   * Converts the fraction string to nanoseconds. If the padded fraction cannot be parsed, returns
   * zero.
   */
  private static long toNanos(String fractionString) {
    // This pads on the right to nine digits, which scales the fraction to nanoseconds. For
    // example, "25" becomes "250000000". Input is already cut to nine digits, so padding never
    // shortens it.
    fractionString = StringUtils.rightPad(fractionString, 9, '0');
    try {
      return Long.parseLong(fractionString);
    } catch (NumberFormatException exception) {
      return 0;
    }
  }

  @Nullable
  public static CdiscDateTime from(@Nullable Year year) {
    if (year == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setYear(year.getValue());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable YearMonth yearMonth) {
    if (yearMonth == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setYear(yearMonth.getYear());
    builder.setMonth(yearMonth.getMonth());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable LocalDate localDate) {
    if (localDate == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setYear(localDate.getYear());
    builder.setMonth(localDate.getMonth());
    builder.setDayOfMonth(localDate.getDayOfMonth());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable LocalDateTime localDateTime) {
    if (localDateTime == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setYear(localDateTime.getYear());
    builder.setMonth(localDateTime.getMonth());
    builder.setDayOfMonth(localDateTime.getDayOfMonth());
    builder.setHour(localDateTime.getHour());
    builder.setMinute(localDateTime.getMinute());
    builder.setSecond(localDateTime.getSecond());
    builder.setNanosecond(localDateTime.getNano());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable OffsetDateTime offsetDateTime) {
    if (offsetDateTime == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setYear(offsetDateTime.getYear());
    builder.setMonth(offsetDateTime.getMonth());
    builder.setDayOfMonth(offsetDateTime.getDayOfMonth());
    builder.setHour(offsetDateTime.getHour());
    builder.setMinute(offsetDateTime.getMinute());
    builder.setSecond(offsetDateTime.getSecond());
    builder.setNanosecond(offsetDateTime.getNano());
    builder.setZonedOffset(offsetDateTime.getOffset());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable LocalTime localTime) {
    if (localTime == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setHour(localTime.getHour());
    builder.setMinute(localTime.getMinute());
    builder.setSecond(localTime.getSecond());
    builder.setNanosecond(localTime.getNano());

    return builder.build();
  }

  @Nullable
  public static CdiscDateTime from(@Nullable OffsetTime offsetTime) {
    if (offsetTime == null) {
      return null;
    }

    Builder builder = new Builder();
    builder.setHour(offsetTime.getHour());
    builder.setMinute(offsetTime.getMinute());
    builder.setSecond(offsetTime.getSecond());
    builder.setNanosecond(offsetTime.getNano());
    builder.setZonedOffset(offsetTime.getOffset());

    return builder.build();
  }

  @Nonnull
  public CdiscDateTimePrecision getPrecision() {
    return precision;
  }

  /**
   * Returns {@code true} if the year is incomplete.
   *
   * @see #isYearProvided()
   * @see #getYear()
   */
  public boolean isYearIncomplete() {
    return getYearComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the year has a numeric value; otherwise returns {@code false} if the
   * year is incomplete or is not provided.
   *
   * @see #isYearIncomplete()
   * @see #isYearProvided()
   * @see #getYear()
   */
  public boolean isYearPresent() {
    return getYearComponent().isPresent();
  }

  /**
   * Returns {@code true} if a year is provided; otherwise returns {@code false}.
   *
   * <p>A year is considered provided even if it is incomplete.</p>
   *
   * @see #isYearIncomplete()
   * @see #isYearPresent()
   * @see #getYear()
   */
  public boolean isYearProvided() {
    return getYearComponent().isProvided();
  }

  /**
   * Returns the numeric value of the year.
   *
   * @throws NoSuchElementException if the year is incomplete or no value is present
   *
   * @see #isYearIncomplete()
   * @see #isYearPresent()
   * @see #isYearProvided()
   */
  public int getYear() {
    return getYearComponent().getValueOrThrow("No year is provided.");
  }

  /**
   * Returns the year, or {@code defaultValue} if an incomplete year or no year is provided.
   *
   * @param defaultValue The value to return in the event no or incomplete year is provided.
   *
   * @see #isYearIncomplete()
   * @see #isYearPresent()
   * @see #isYearProvided()
   */
  public int getYearOrElse(int defaultValue) {
    return getYearComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the year as an {@link OptionalInt} if the year is present.
   *
   * @see #isYearIncomplete()
   * @see #isYearPresent()
   * @see #isYearProvided()
   */
  public OptionalInt tryGetYear() {
    return getYearComponent().tryGetValue();
  }

  private Component getYearComponent() {
    return components[CdiscDateTimePrecision.YEAR.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the month is incomplete.
   *
   * @see #isMonthProvided()
   * @see #getMonth()
   */
  public boolean isMonthIncomplete() {
    return getMonthComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the month has a {@link Month} value; otherwise returns {@code false} if
   * the month is incomplete or is not provided.
   *
   * @see #isMonthIncomplete()
   * @see #isMonthProvided()
   * @see #getMonth()
   */
  public boolean isMonthPresent() {
    return getMonthComponent().isPresent();
  }

  /**
   * Returns {@code true} if a month is provided; otherwise returns {@code false}.
   *
   * <p>A month is considered provided even if it is incomplete.</p>
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #getMonth()
   */
  public boolean isMonthProvided() {
    return getMonthComponent().isProvided();
  }

  /**
   * Returns the {@link Month} of the year.
   *
   * @throws NoSuchElementException if the month is incomplete or no value is present
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  @Nonnull
  public Month getMonth() {
    int month = getMonthValue();
    return Month.of(month);
  }

  /**
   * Returns the month, or {@code defaultValue} if an incomplete month or no month is provided.
   *
   * @param defaultValue The value to return in the event an incomplete month or no month is
   *                     provided.
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  @Nullable
  public Month getMonthOrElse(@Nullable Month defaultValue) {
    Component month = getMonthComponent();
    return month.isPresent() ? Month.of(month.getValue()) : defaultValue;
  }

  /**
   * Returns the month as an {@link Optional} if the month is present.
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  public Optional<Month> tryGetMonth() {
    return Optional.ofNullable(getMonthOrElse(null));
  }

  /**
   * Returns the numeric value of the month.
   *
   * @throws NoSuchElementException if the month is incomplete or no value is present
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  public int getMonthValue() {
    return getMonthComponent().getValueOrThrow("No month is provided.");
  }

  /**
   * Returns the month, or {@code defaultValue} if an incomplete month or no month is provided.
   *
   * @param defaultValue The value to return in the event an incomplete month or no month is
   *                     provided.
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  public int getMonthValueOrElse(int defaultValue) {
    return getMonthComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the month as an {@link OptionalInt} if the month is present.
   *
   * @see #isMonthIncomplete()
   * @see #isMonthPresent()
   * @see #isMonthProvided()
   */
  public OptionalInt tryGetMonthValue() {
    return getMonthComponent().tryGetValue();
  }

  private Component getMonthComponent() {
    return components[CdiscDateTimePrecision.MONTH.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the day is incomplete.
   *
   * @see #isDayOfMonthProvided()
   * @see #getDayOfMonth()
   */
  public boolean isDayOfMonthIncomplete() {
    return getDayOfMonthComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the day has a numeric value; otherwise returns {@code false} if the day
   * is incomplete or is not provided.
   *
   * @see #isDayOfMonthIncomplete()
   * @see #isDayOfMonthProvided()
   * @see #getDayOfMonth()
   */
  public boolean isDayOfMonthPresent() {
    return getDayOfMonthComponent().isPresent();
  }

  /**
   * Returns {@code true} if a day is provided; otherwise returns {@code false}.
   *
   * <p>A day is considered provided even if it is incomplete.</p>
   *
   * @see #isDayOfMonthIncomplete()
   * @see #isDayOfMonthPresent()
   * @see #getDayOfMonth()
   */
  public boolean isDayOfMonthProvided() {
    return getDayOfMonthComponent().isProvided();
  }

  /**
   * Returns the day of month.
   *
   * @throws NoSuchElementException if the day is incomplete or no value is present
   *
   * @see #isDayOfMonthIncomplete()
   * @see #isDayOfMonthPresent()
   * @see #isDayOfMonthProvided()
   */
  public int getDayOfMonth() {
    return getDayOfMonthComponent().getValueOrThrow("No day is provided.");
  }

  /**
   * Returns the day, or {@code defaultValue} if an incomplete day or no day is provided.
   *
   * @param defaultValue The value to return in the event an incomplete day or no day is provided.
   *
   * @see #isDayOfMonthIncomplete()
   * @see #isDayOfMonthPresent()
   * @see #isDayOfMonthProvided()
   */
  public int getDayOfMonthOrElse(int defaultValue) {
    return getDayOfMonthComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the day of month as an {@link OptionalInt} if the day of month is present.
   *
   * @see #isDayOfMonthIncomplete()
   * @see #isDayOfMonthPresent()
   * @see #isDayOfMonthProvided()
   */
  public OptionalInt tryGetDayOfMonth() {
    return getDayOfMonthComponent().tryGetValue();
  }

  private Component getDayOfMonthComponent() {
    return components[CdiscDateTimePrecision.DAY.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the hour is incomplete.
   *
   * @see #isHourProvided()
   * @see #getHour()
   */
  public boolean isHourIncomplete() {
    return getHourComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the hour has a numeric value; otherwise returns {@code false} if the
   * hour is incomplete or is not provided.
   *
   * @see #isHourIncomplete()
   * @see #isHourProvided()
   * @see #getHour()
   */
  public boolean isHourPresent() {
    return getHourComponent().isPresent();
  }

  /**
   * Returns {@code true} if an hour is provided; otherwise returns {@code false}.
   *
   * <p>A hour is considered provided even if it is incomplete.</p>
   *
   * @see #isHourIncomplete()
   * @see #isHourPresent()
   * @see #getHour()
   */
  public boolean isHourProvided() {
    return getHourComponent().isProvided();
  }

  /**
   * Returns the numeric value of the hour.
   *
   * @throws NoSuchElementException if the hour is incomplete or no value is present
   *
   * @see #isHourIncomplete()
   * @see #isHourPresent()
   * @see #isHourProvided()
   */
  public int getHour() {
    return getHourComponent().getValueOrThrow("No hour is provided.");
  }

  /**
   * Returns the hour, or {@code defaultValue} if an incomplete hour or no hour is provided.
   *
   * @param defaultValue The value to return in the event an incomplete hour or no hour is provided.
   *
   * @see #isHourIncomplete()
   * @see #isHourPresent()
   * @see #isHourProvided()
   */
  public int getHourOrElse(int defaultValue) {
    return getHourComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the hour as an {@link OptionalInt} if the hour is present.
   *
   * @see #isHourIncomplete()
   * @see #isHourPresent()
   * @see #isHourProvided()
   */
  public OptionalInt tryGetHour() {
    return getHourComponent().tryGetValue();
  }

  private Component getHourComponent() {
    return components[CdiscDateTimePrecision.HOUR.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the minute is incomplete.
   *
   * @see #isMinuteProvided()
   * @see #getMinute()
   */
  public boolean isMinuteIncomplete() {
    return getMinuteComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the minute has a numeric value; otherwise returns {@code false} if the
   * minute is incomplete or is not provided.
   *
   * @see #isMinuteIncomplete()
   * @see #isMinuteProvided()
   * @see #getMinute()
   */
  public boolean isMinutePresent() {
    return getMinuteComponent().isPresent();
  }

  /**
   * Returns {@code true} if a minute is provided; otherwise returns {@code false}.
   *
   * <p>A minute is considered provided even if it is incomplete.</p>
   *
   * @see #isMinuteIncomplete()
   * @see #isMinutePresent()
   * @see #getMinute()
   */
  public boolean isMinuteProvided() {
    return getMinuteComponent().isProvided();
  }

  /**
   * Returns the numeric value of the minute.
   *
   * @throws NoSuchElementException if the minute is incomplete or no value is present
   *
   * @see #isMinuteIncomplete()
   * @see #isMinutePresent()
   * @see #isMinuteProvided()
   */
  public int getMinute() {
    return getMinuteComponent().getValueOrThrow("No minute is provided.");
  }

  /**
   * Returns the minute, or {@code defaultValue} if an incomplete minute or no minute is provided.
   *
   * @param defaultValue The value to return in the event an incomplete minute or no minute is
   *                     provided.
   *
   * @see #isMinuteIncomplete()
   * @see #isMinutePresent()
   * @see #isMinuteProvided()
   */
  public int getMinuteOrElse(int defaultValue) {
    return getMinuteComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the minute as an {@link OptionalInt} if the minute is present.
   *
   * @see #isMinuteIncomplete()
   * @see #isMinutePresent()
   * @see #isMinuteProvided()
   */
  public OptionalInt tryGetMinute() {
    return getMinuteComponent().tryGetValue();
  }

  private Component getMinuteComponent() {
    return components[CdiscDateTimePrecision.MINUTE.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the second is incomplete.
   *
   * @see #isSecondProvided()
   * @see #getSecond()
   */
  public boolean isSecondIncomplete() {
    return getSecondComponent().isIncomplete();
  }

  /**
   * Returns {@code true} if the second has a numeric value; otherwise returns {@code false} if the
   * second is incomplete or is not provided.
   *
   * @see #isSecondIncomplete()
   * @see #isSecondProvided()
   * @see #getSecond()
   */
  public boolean isSecondPresent() {
    return getSecondComponent().isPresent();
  }

  /**
   * Returns {@code true} if a second is provided; otherwise returns {@code false}.
   *
   * <p>A second is considered provided even if it is incomplete.</p>
   *
   * @see #isSecondIncomplete()
   * @see #isSecondPresent()
   * @see #getSecond()
   */
  public boolean isSecondProvided() {
    return getSecondComponent().isProvided();
  }

  /**
   * Returns the numeric value of the second.
   *
   * @throws NoSuchElementException if the second is incomplete or no value is present
   *
   * @see #isSecondIncomplete()
   * @see #isSecondPresent()
   * @see #isSecondProvided()
   */
  public int getSecond() {
    return getSecondComponent().getValueOrThrow("No second is provided.");
  }

  /**
   * Returns the second, or {@code defaultValue} if an incomplete second or no second is provided.
   *
   * @param defaultValue The value to return in the event an incomplete second or no second is
   *                     provided.
   *
   * @see #isSecondIncomplete()
   * @see #isSecondPresent()
   * @see #isSecondProvided()
   */
  public int getSecondOrElse(int defaultValue) {
    return getSecondComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the second as an {@link OptionalInt} if the second is present.
   *
   * @see #isSecondIncomplete()
   * @see #isSecondPresent()
   * @see #isSecondProvided()
   */
  public OptionalInt tryGetSecond() {
    return getSecondComponent().tryGetValue();
  }

  private Component getSecondComponent() {
    return components[CdiscDateTimePrecision.SECOND.getComponentIndex()];
  }

  /**
   * Returns {@code true} if the nanosecond has a numeric value; otherwise returns {@code false} if
   * the nanosecond is not provided.
   *
   * @see #isNanosecondProvided()
   * @see #getNanosecond()
   */
  public boolean isNanosecondPresent() {
    return getNanosecondComponent().isPresent();
  }

  /**
   * Returns {@code true} if a nanosecond is provided; otherwise returns {@code false}.
   *
   * @see #isNanosecondPresent()
   * @see #getNanosecond()
   */
  public boolean isNanosecondProvided() {
    return getNanosecondComponent().isProvided();
  }

  /**
   * Returns the numeric value of the nanosecond.
   *
   * @throws NoSuchElementException if the nanosecond is incomplete or no value is present
   *
   * @see #isNanosecondPresent()
   * @see #isNanosecondProvided()
   */
  public int getNanosecond() {
    return getNanosecondComponent().getValueOrThrow("No nanosecond is provided.");
  }

  /**
   * Returns the nanosecond, or {@code defaultValue} if an incomplete nanosecond or no nanosecond is
   * provided.
   *
   * @param defaultValue The value to return in the event an incomplete nanosecond or no nanosecond
   *                     is provided.
   *
   * @see #isNanosecondPresent()
   * @see #isNanosecondProvided()
   */
  public int getNanosecondOrElse(int defaultValue) {
    return getNanosecondComponent().getValueOrElse(defaultValue);
  }

  /**
   * Returns the nanosecond as an {@link OptionalInt} if the nanosecond is present.
   *
   * @see #isNanosecondPresent()
   * @see #isNanosecondProvided()
   */
  public OptionalInt tryGetNanosecond() {
    return getNanosecondComponent().tryGetValue();
  }

  private Component getNanosecondComponent() {
    return components[CdiscDateTimePrecision.NANOSECOND.getComponentIndex()];
  }

  public boolean isUtc() {
    return utc;
  }

  /**
   * Returns the absolute offset of the CDISC date/time if it can be determined.
   *
   * <p><b>Note: </b>This method does not consider the UTC indicator.</p>
   */
  @Nullable
  public ZoneOffset getOffset() {
    // The offset minute needs no state check. When it is not provided its value is 0, so "+05"
    // gives +05:00. The UTC flag is not considered here.
    if (offsetHour.isPresent()) {
      return ZoneOffset.ofHoursMinutes(offsetHour.getValue(), offsetMinute.getValue());
    }

    return null;
  }

  /**
   * Returns a {@link Temporal} representation of the CDISC date/time.
   *
   * <p>If the CDISC date/time is incomplete or contains a partial time, this method will return
   * {@code null}; a partial date is returned as a {@link Year} or {@link YearMonth} when a year is
   * present.</p>
   *
   * <p>If a CDISC date/time with a UTC indicator "Z" is parsed, the resulting temporal will return
   * {@code ZoneOffset.UTC} for {@link OffsetDateTime#getOffset()} and
   * {@link OffsetTime#getOffset()}.</p>
   */
  @Nullable
  public Temporal toTemporal() {
    return toTemporal(false, false);
  }

  /**
   * Returns a {@link Temporal} representation of the CDISC date/time as a date/time.
   *
   * @param applyDefaults if {@code true}, a partial CDISC date/time is converted to a date/time
   *                      with default values applied where necessary.
   *
   * @see #toTemporal()
   */
  @Nullable
  public Temporal toTemporal(boolean applyDefaults) {
    return toTemporal(applyDefaults, false);
  }

  /**
   * Returns a {@link Temporal} representation of the CDISC date/time as a date/time.
   *
   * @param applyDefaults if {@code true}, a partial CDISC date/time is converted to a date/time
   *                      with default values applied where necessary.
   * @param allowIncomplete if {@code true} together with {@code applyDefaults}, an incomplete CDISC
   *                        date/time is converted to a date/time with default values applied where
   *                        necessary; only applies to an incomplete CDISC date/time.
   *
   * @see #toTemporal()
   */
  @Nullable
  public Temporal toTemporal(boolean applyDefaults, boolean allowIncomplete) {
    try {
      // Each data type has its own conversion. A complete DATE needs no defaults, while partial
      // and incomplete values depend on the flags.
      switch (dataType) {
        case DATE:
          return LocalDate.of(
              getYearComponent().getValue(), getMonthComponent().getValue(), getDayOfMonthComponent().getValue()
          );
        case TIME:
          return getTimeTemporal();
        case DATE_TIME:
          return getDateTimeTemporal();
        case PARTIAL_DATE_TIME:
          return getPartialDateTimeTemporal(applyDefaults);
        case PARTIAL_DATE:
          return getPartialDateTemporal(applyDefaults);
        case PARTIAL_TIME:
          return getPartialTimeTemporal(applyDefaults);
        case INCOMPLETE_DATE_TIME:
          return getIncompleteDateTimeTemporal(applyDefaults, allowIncomplete);
      }

      // This is reached only if a new DateDataType is added without a case above.
      return null;
    } catch (DateTimeException exception) {
      // Something went wrong when building with the provided components
      return null;
    }
  }

  private Temporal getTimeTemporal() {
    // UTC counts as a zero offset here, so "Z" produces an OffsetTime at ZoneOffset.UTC rather
    // than a LocalTime.
    ZoneOffset offset = getOffset(true);
    if (offset == null) {
      // Only the time is provided
      return LocalTime.of(
          getHourComponent().getValue(),
          getMinuteComponent().getValue(),
          getSecondComponent().getValue(),
          getNanos()
      );
    }

    return OffsetTime.of(
        getHourComponent().getValue(),
        getMinuteComponent().getValue(),
        getSecondComponent().getValue(),
        getNanos(),
        offset
    );
  }

  private Temporal getDateTimeTemporal() {
    ZoneOffset offset = getOffset(true);
    if (offset == null) {
      // A date and time is provided, but no offset is specified
      return LocalDateTime.of(
          getYearComponent().getValue(),
          getMonthComponent().getValue(),
          getDayOfMonthComponent().getValue(),
          getHourComponent().getValue(),
          getMinuteComponent().getValue(),
          getSecondComponent().getValue(),
          getNanos()
      );
    }

    return OffsetDateTime.of(
        getYearComponent().getValue(),
        getMonthComponent().getValue(),
        getDayOfMonthComponent().getValue(),
        getHourComponent().getValue(),
        getMinuteComponent().getValue(),
        getSecondComponent().getValue(),
        getNanos(),
        offset
    );
  }

  private Temporal getPartialDateTimeTemporal(boolean applyDefaults) {
    // A partial date-time is converted only when defaults are requested. Without them no single
    // Temporal type fits the value.
    if (!applyDefaults) {
      return null;
    }

    // Make sure we have a date
    Temporal partialDate = getPartialDateTemporal(true);
    // With defaults, getPartialDateTemporal either returns a LocalDate or throws
    // DateTimeException. This check protects the cast.
    if (!(partialDate instanceof LocalDate)) {
      return null;
    }

    return addPartialTime((LocalDate)partialDate);
  }

  private Temporal getPartialDateTemporal(boolean applyDefaults) {
    // Return a date with the default value for components not provided
    if (applyDefaults) {
      // A missing year defaults to 0. LocalDate.of accepts year 0, so for example "--05" gives
      // 0000-01-05.
      int yearValue = getYearComponent().getValueOrElse(0);
      int monthValue = getMonthComponent().getValueOrElse(Month.JANUARY.getValue());
      int dayValue = getDayOfMonthComponent().getValueOrElse(1);

      return LocalDate.of(yearValue, monthValue, dayValue);
    }

    // Without defaults, only a prefix that starts with the year is returned. A month or day
    // without a year gives null.
    if (getYearComponent().isPresent()) {
      // A year is provided
      if (getMonthComponent().isPresent()) {
        // A year and month is provided
        return YearMonth.of(getYearComponent().getValue(), getMonthComponent().getValue());
      }

      return Year.of(getYearComponent().getValue());
    }

    return null;
  }

  private Temporal getPartialTimeTemporal(boolean applyDefaults) {
    // A partial time requires defaulting to create a valid temporal object
    if (!applyDefaults) {
      return null;
    }

    // Missing or incomplete time fields default to zero. For example, "12" becomes 12:00:00 and
    // "--:30" becomes 00:30:00.
    int hourValue = getHourComponent().getValueOrElse(0);
    int minuteValue = getMinuteComponent().getValueOrElse(0);
    int secondValue = getSecondComponent().getValueOrElse(0);
    ZoneOffset offset = getOffset(true);
    if (offset == null) {
      // Only the time is provided
      return LocalTime.of(hourValue, minuteValue, secondValue, getNanos());
    }

    return OffsetTime.of(hourValue, minuteValue, secondValue, getNanos(), offset);
  }

  @Nullable
  private Temporal getIncompleteDateTimeTemporal(boolean applyDefaults, boolean allowIncomplete) {
    // Both flags are required, so an incomplete value is only defaulted when the caller opts in
    // explicitly.
    if (!applyDefaults || !allowIncomplete) {
      return null;
    }

    // Components that are incomplete or not provided get default values
    if (isDateProvided()) {
      Temporal partialDate = getPartialDateTemporal(true);
      if (!(partialDate instanceof LocalDate)) {
        return null;
      }

      // Add the time if it is provided
      return isTimeProvided() ? addPartialTime((LocalDate)partialDate) : partialDate;
    } else if (isTimeProvided()) {
      return getPartialTimeTemporal(true);
    }

    // Since it is incomplete, it shouldn't be possible to get here without something more concrete having a value
    return null;
  }

  private Temporal addPartialTime(LocalDate localDate) {
    Temporal partialTime = getPartialTimeTemporal(true);
    // An OffsetTime produces an OffsetDateTime and a LocalTime produces a LocalDateTime, so the
    // offset or UTC marker is kept.
    if (partialTime instanceof OffsetTime) {
      return localDate.atTime((OffsetTime)partialTime);
    }

    if (partialTime instanceof LocalTime) {
      return localDate.atTime((LocalTime)partialTime);
    }

    return null;
  }

  /**
   * Missing nanoseconds count as zero when building a Temporal.
   */
  private int getNanos() {
    return getNanosecondComponent().getValueOrElse(0);
  }

  /**
   * Gets the offset, optionally assuming UTC as the time zone offset if the UTC indicator is present.
   */
  @Nullable
  public ZoneOffset getOffset(boolean utcAsOffset) {
    // When requested, UTC is reported as ZoneOffset.UTC. A numeric offset cannot also be set,
    // because build rejects that combination.
    if (utcAsOffset && utc) {
      return ZoneOffset.UTC;
    }

    return getOffset();
  }

  @Override
  @Nonnull
  public String toString() {
    StringBuilder builder = new StringBuilder();

    // The "T" separator is written only when a date field was written first, so a time-only value
    // prints as "12:30" without a leading "T".
    boolean isDateProvided = appendDate(builder);
    appendTime(builder, isDateProvided);

    return builder.toString();
  }

  private boolean appendDate(StringBuilder builder) {
    boolean provided = false;
    Component year = getYearComponent();
    if (year.isProvided()) {
      appendComponent(builder, year, 4);
      provided = true;
    }

    Component month = getMonthComponent();
    if (month.isProvided()) {
      builder.append('-');
      appendComponent(builder, month, 2);
      provided = true;
    }

    Component day = getDayOfMonthComponent();
    if (day.isProvided()) {
      builder.append('-');
      appendComponent(builder, day, 2);
      provided = true;
    }

    return provided;
  }

  private void appendTime(StringBuilder builder, boolean isDateProvided) {
    Component hour = getHourComponent();
    boolean isHourProvided = hour.isProvided();
    Component minute = getMinuteComponent();
    boolean isMinuteProvided = minute.isProvided();
    Component second = getSecondComponent();
    boolean isSecondProvided = second.isProvided();

    // Check for elements that indicate a time is provided
    if (!isHourProvided && !isMinuteProvided && !isSecondProvided) {
      return;
    }

    if (isDateProvided) {
      builder.append('T');
    }

    if (isHourProvided) {
      appendComponent(builder, hour, 2);
    }

    if (isMinuteProvided) {
      builder.append(':');
      appendComponent(builder, minute, 2);
    }

    if (isSecondProvided) {
      builder.append(':');
      appendComponent(builder, second, 2);

      Component nanosecond = getNanosecondComponent();
      if (nanosecond.isProvided()) {
        builder.append('.');
        // The fraction is printed only after seconds, which matches the build rule that
        // nanoseconds require seconds.
        appendComponent(builder, nanosecond, 9, true);
      }
    }

    if (utc) {
      builder.append(UTC_INDICATOR);
    } else if (offsetHour.isProvided()) {
      // The sign is written once and both parts print as positive values, so an offset stored as
      // -5 and -30 prints as "-05:30", and one stored as 0 and -30 as "-00:30".
      boolean negative = offsetHour.getValue() < 0 || offsetMinute.getValue() < 0;
      builder.append(negative ? '-' : '+');

      appendComponent(builder, negative ? offsetHour.negate() : offsetHour, 2);
      builder.append(':');
      appendComponent(builder, negative ? offsetMinute.negate() : offsetMinute, 2);
    }
  }

  private void appendComponent(StringBuilder builder, Component component, int padding) {
    appendComponent(builder, component, padding, false);
  }

  private void appendComponent(StringBuilder builder, Component component, int padding, boolean trimZeros) {
    if (component.isIncomplete()) {
      // An incomplete field is printed as the "-" placeholder regardless of its width. A field
      // that is not provided prints nothing, not even its separator.
      builder.append(INCOMPLETE_PLACEHOLDER);
    } else if (component.isPresent()) {
      String valueString = Integer.toString(component.getValue());
      // The nanosecond value is left-padded to nine digits before trimming, so leading zeros of
      // the fraction survive. 5000 ns becomes "000005000", which prints as ".000005".
      String padded = StringUtils.leftPad(valueString, padding, '0');
      String trimmed = trimZeros ? trimTrailingZeros(padded) : padded;

      builder.append(trimmed);
    }
  }

  /**
   * Trailing zeros are stripped, but at least one digit is always kept. "500000000" becomes "5",
   * "120000000" becomes "12", and "000000000" becomes "0".
   */
  private String trimTrailingZeros(String value) {
    // Keep at least one digit
    int end = value.length();
    while (end > 1) {
      end--;

      if (value.charAt(end) != '0') {
        end++;
        break;
      }
    }

    return value.substring(0, end);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CdiscDateTime dateTime = (CdiscDateTime)o;
    // Equality compares only the stored fields, so two values built by different routes are equal
    // when their fields match. For example, an OffsetTime at +00:00 has offset 0 and UTC false,
    // while the parsed "Z" has UTC true, so the two differ.
    return utc == dateTime.utc
        && Arrays.equals(components, dateTime.components)
        && offsetHour.equals(dateTime.offsetHour)
        && offsetMinute.equals(dateTime.offsetMinute);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  private boolean isDateProvided() {
    return getYearComponent().isProvided()
        || getMonthComponent().isProvided()
        || getDayOfMonthComponent().isProvided();
  }

  private boolean isTimeProvided() {
    return getHourComponent().isProvided()
        || getMinuteComponent().isProvided()
        || getSecondComponent().isProvided();
  }

  private boolean isOffsetProvided() {
    // UTC and a present offset hour are treated the same when deciding whether any offset exists.
    return utc || offsetHour.isPresent();
  }

  @Nonnull
  public static Builder builder() {
    return new Builder();
  }

  @Nonnull
  public static Builder builder(@Nonnull CdiscDateTime dateTime) {
    Builder builder = new Builder();
    builder.setYear(dateTime.getYearComponent());
    builder.setMonth(dateTime.getMonthComponent());
    builder.setDayOfMonth(dateTime.getDayOfMonthComponent());
    builder.setHour(dateTime.getHourComponent());
    builder.setMinute(dateTime.getMinuteComponent());
    builder.setSecond(dateTime.getSecondComponent());
    builder.setNanosecond(dateTime.getNanosecondComponent());
    builder.setUtc(dateTime.utc);
    builder.setOffsetHour(dateTime.offsetHour);
    builder.setOffsetMinute(dateTime.offsetMinute);

    return builder;
  }

  public static final class Builder {

    private Component year = Component.NOT_PROVIDED;
    private Component month = Component.NOT_PROVIDED;
    private Component day = Component.NOT_PROVIDED;
    private Component hour = Component.NOT_PROVIDED;
    private Component minute = Component.NOT_PROVIDED;
    private Component second = Component.NOT_PROVIDED;
    private Component nanosecond = Component.NOT_PROVIDED;
    private Component offsetHour = Component.NOT_PROVIDED;
    private Component offsetMinute = Component.NOT_PROVIDED;
    private boolean utc;

    /**
     * Instances are created only through CdiscDateTime.builder, which returns a fresh builder with
     * nothing set.
     */
    private Builder() {
    }

    @Nonnull
    public Builder setYear(int year) {
      this.year = new Component(year);
      return this;
    }

    @Nonnull
    public Builder setYear(@Nullable Integer year) {
      // A null Integer clears the field to not provided rather than throwing. The same applies to
      // the other boxed setters.
      this.year = (year == null) ? Component.NOT_PROVIDED : new Component(year);
      return this;
    }

    /**
     * This private overload takes a Component so parsing can pass on incomplete states, which the
     * public int setters cannot express.
     */
    private void setYear(Component component) {
      this.year = component;
    }

    @Nonnull
    public Builder setYearIncomplete() {
      this.year = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setMonth(int month) {
      this.month = new Component(month);
      return this;
    }

    @Nonnull
    public Builder setMonth(@Nullable Integer month) {
      this.month = (month == null) ? Component.NOT_PROVIDED : new Component(month);
      return this;
    }

    @Nonnull
    public Builder setMonth(@Nullable Month month) {
      this.month = (month == null) ? Component.NOT_PROVIDED : new Component(month.getValue());
      return this;
    }

    private void setMonth(Component component) {
      this.month = component;
    }

    @Nonnull
    public Builder setMonthIncomplete() {
      this.month = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setDayOfMonth(int day) {
      this.day = new Component(day);
      return this;
    }

    @Nonnull
    public Builder setDayOfMonth(@Nullable Integer day) {
      this.day = (day == null) ? Component.NOT_PROVIDED : new Component(day);
      return this;
    }

    private void setDayOfMonth(Component component) {
      this.day = component;
    }

    @Nonnull
    public Builder setDayOfMonthIncomplete() {
      this.day = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setHour(int hour) {
      this.hour = new Component(hour);
      return this;
    }

    @Nonnull
    public Builder setHour(@Nullable Integer hour) {
      this.hour = (hour == null) ? Component.NOT_PROVIDED : new Component(hour);
      return this;
    }

    private void setHour(Component component) {
      this.hour = component;
    }

    @Nonnull
    public Builder setHourIncomplete() {
      this.hour = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setMinute(int minute) {
      this.minute = new Component(minute);
      return this;
    }

    @Nonnull
    public Builder setMinute(@Nullable Integer minute) {
      this.minute = (minute == null) ? Component.NOT_PROVIDED : new Component(minute);
      return this;
    }

    private void setMinute(Component component) {
      this.minute = component;
    }

    @Nonnull
    public Builder setMinuteIncomplete() {
      this.minute = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setSecond(int second) {
      this.second = new Component(second);
      return this;
    }

    @Nonnull
    public Builder setSecond(@Nullable Integer second) {
      this.second = (second == null) ? Component.NOT_PROVIDED : new Component(second);
      return this;
    }

    private void setSecond(Component component) {
      this.second = component;
    }

    @Nonnull
    public Builder setSecondIncomplete() {
      this.second = Component.INCOMPLETE;
      return this;
    }

    @Nonnull
    public Builder setNanosecond(int nanosecond) {
      this.nanosecond = new Component(nanosecond);
      return this;
    }

    @Nonnull
    public Builder setNanosecond(@Nullable Integer nanosecond) {
      this.nanosecond = (nanosecond == null) ? Component.NOT_PROVIDED : new Component(nanosecond);
      return this;
    }

    private void setNanosecond(Component component) {
      this.nanosecond = component;
    }

    @Nonnull
    public Builder setOffset(int hour) {
      return setOffset(hour, 0);
    }

    @Nonnull
    public Builder setOffset(int hour, int minute) {
      // Mixed signs such as (5, -30) are rejected. Zero in either part is allowed with any sign,
      // because ZoneOffset.ofHoursMinutes needs matching signs when the offset is later rebuilt.
      if (hour != 0
          && minute != 0
          && Integer.signum(hour) != Integer.signum(minute)) {
        throw new IllegalArgumentException("The offset hour and minute must have the same sign.");
      }

      this.offsetHour = new Component(hour);
      this.offsetMinute = new Component(minute);

      return this;
    }

    @Nonnull
    public Builder clearOffset() {
      this.offsetHour = Component.NOT_PROVIDED;
      this.offsetMinute = Component.NOT_PROVIDED;
      return this;
    }

    @Nonnull
    public Builder setZonedOffset(@Nullable ZoneOffset offset) {
      // A null offset clears both parts, the same as clearOffset. It does not change the UTC flag.
      if (offset == null) {
        this.offsetHour = Component.NOT_PROVIDED;
        this.offsetMinute = Component.NOT_PROVIDED;
      } else {
        // The total seconds are split into signed hours and minutes. For -05:30, -19800 s gives
        // toHours() = -5, and the remaining -1800 s gives -30, so both parts keep the sign. Any
        // seconds beyond whole minutes are dropped.
        Duration duration = Duration.ofSeconds(offset.getTotalSeconds());
        int hours = (int)duration.toHours();
        int minutes = (int)duration.minusHours(hours).getSeconds() / 60;
        this.offsetHour = new Component(hours);
        this.offsetMinute = new Component(minutes);
      }

      return this;
    }

    private void setOffsetHour(Component component) {
      this.offsetHour = component;
    }

    private void setOffsetMinute(Component component) {
      this.offsetMinute = component;
    }

    @Nonnull
    public Builder setUtc(boolean utc) {
      this.utc = utc;
      return this;
    }

    @Nonnull
    public CdiscDateTime build() {
      final DateDataType dataType = getDataType();

      // A null type means no field is present or incomplete. Such a value could not be printed or
      // converted, so it is rejected here.
      if (dataType == null) {
        throw new IllegalStateException("A CDISC date/time must have a date or time.");
      }

      // A fraction without seconds could not be printed, because appendTime writes nanoseconds
      // only after seconds.
      if (!second.isProvided() && nanosecond.isProvided()) {
        throw new IllegalStateException("Nanoseconds can only be provided if seconds are provided.");
      }

      // UTC and a numeric offset are mutually exclusive. toString writes only one of them, and
      // getOffset(true) would otherwise ignore the numeric offset.
      if (utc && offsetHour.isProvided()) {
        throw new IllegalStateException("A CDISC date/time cannot have an offset and be UTC.");
      }

      // An offset or UTC marker only makes sense with a time. Without hour, minute or second,
      // toString would never print it.
      if (!isTimeComponentProvided()) {
        if (utc) {
          throw new IllegalStateException("The UTC indicator cannot be set if no time is provided.");
        }

        if (offsetHour.isProvided()) {
          throw new IllegalStateException("The offset indicator cannot be set if no time is provided.");
        }
      }

      // Precision is computed once and stored, since the built object is immutable.
      CdiscDateTimePrecision precision = getPrecision();

      return new CdiscDateTime(this, dataType, precision);
    }

    private DateDataType getDataType() {
      // Incomplete takes priority over every other type. A single "-" in any date or time field
      // makes the whole value INCOMPLETE_DATE_TIME, even if every other field is complete.
      if (isIncomplete()) {
        return DateDataType.INCOMPLETE_DATE_TIME;
      }

      DateDataType dateType = getDateDataType();
      DateDataType timeType = getTimeDataType();

      // Date and time are classified separately and then merged. For example, DATE with
      // PARTIAL_TIME gives PARTIAL_DATE_TIME, and a missing half leaves the other half's type
      // unchanged.
      return DateDataType.getCommonRepresentation(dateType, timeType);
    }

    private boolean isIncomplete() {
      return year.isIncomplete()
          || month.isIncomplete()
          || day.isIncomplete()
          || hour.isIncomplete()
          || minute.isIncomplete()
          || second.isIncomplete();
    }

    private DateDataType getDateDataType() {
      if (year.isPresent()) {
        if (month.isPresent()) {
          if (day.isPresent()) {
            return DateDataType.DATE;
          } else {
            return DateDataType.PARTIAL_DATE;
          }
        } else {
          return DateDataType.PARTIAL_DATE;
        }
      } else {
        if (month.isPresent()) {
          return DateDataType.PARTIAL_DATE;
        } else if (day.isPresent()) {
          return DateDataType.PARTIAL_DATE;
        }
      }

      return null;
    }

    private DateDataType getTimeDataType() {
      if (hour.isPresent()) {
        if (minute.isPresent()) {
          if (second.isPresent()) {
            return DateDataType.TIME;
          } else {
            return DateDataType.PARTIAL_TIME;
          }
        } else {
          return DateDataType.PARTIAL_TIME;
        }
      } else {
        if (minute.isPresent()) {
          return DateDataType.PARTIAL_TIME;
        } else if (second.isPresent()) {
          return DateDataType.PARTIAL_TIME;
        }
      }

      return null;
    }

    private boolean isTimeComponentProvided() {
      return hour.isProvided() || minute.isProvided() || second.isProvided();
    }

    private CdiscDateTimePrecision getPrecision() {
      // If any date field is provided, precision counts from the year. A time with an absent or
      // incomplete year therefore has precision NONE.
      if (isDateComponentProvided()) {
        return getDateTimePrecision();
      }

      return getTimePrecision();
    }

    private boolean isDateComponentProvided() {
      return year.isProvided() || month.isProvided() || day.isProvided();
    }

    private CdiscDateTimePrecision getTimePrecision() {
      // Precision stops at the first field from the left that is not present. For example,
      // 12:--:30 has precision HOUR even though seconds are given.
      if (!hour.isPresent()) {
        return CdiscDateTimePrecision.NONE;
      }

      if (!minute.isPresent()) {
        return CdiscDateTimePrecision.HOUR;
      }

      if (!second.isPresent()) {
        return CdiscDateTimePrecision.MINUTE;
      }

      if (!nanosecond.isPresent()) {
        return CdiscDateTimePrecision.SECOND;
      }

      return CdiscDateTimePrecision.NANOSECOND;
    }

    private CdiscDateTimePrecision getDateTimePrecision() {
      if (!year.isPresent()) {
        return CdiscDateTimePrecision.NONE;
      }

      if (!month.isPresent()) {
        return CdiscDateTimePrecision.YEAR;
      }

      if (!day.isPresent()) {
        return CdiscDateTimePrecision.MONTH;
      }

      if (!hour.isPresent()) {
        return CdiscDateTimePrecision.DAY;
      }

      if (!minute.isPresent()) {
        return CdiscDateTimePrecision.HOUR;
      }

      if (!second.isPresent()) {
        return CdiscDateTimePrecision.MINUTE;
      }

      if (!nanosecond.isPresent()) {
        return CdiscDateTimePrecision.SECOND;
      }

      return CdiscDateTimePrecision.NANOSECOND;
    }

  }

  /**
   * These are the four field states. NOT_PROVIDED means the field is absent, PRESENT means it
   * holds a number, INCOMPLETE means it is the "-" placeholder, and INVALID is a parse failure
   * that makes parsing return null.
   */
  private enum ComponentState {
    NOT_PROVIDED,
    PRESENT,
    INVALID,
    INCOMPLETE
  }

  private static final class Component {

    /**
     * The shared non-value states carry 0 as a value. Callers must check the state before using
     * getValue.
     */
    private static final Component NOT_PROVIDED = new Component(0, ComponentState.NOT_PROVIDED);
    private static final Component INVALID = new Component(0, ComponentState.INVALID);
    private static final Component INCOMPLETE = new Component(0, ComponentState.INCOMPLETE);

    private final int value;
    private final ComponentState state;

    /**
     * Constructs a value component.
     *
     * @param value The value.
     */
    public Component(int value) {
      this(value, ComponentState.PRESENT);
    }

    /**
     * Constructs a component using the specified value and state.
     *
     * @param value The value.
     * @param state The state.
     */
    private Component(int value, ComponentState state) {
      this.value = value;
      this.state = state;
    }

    /**
     * The state is kept, so negating NOT_PROVIDED or INCOMPLETE does not make the component
     * present.
     */
    public Component negate() {
      return new Component(-value, state);
    }

    /**
     * The three outcomes are kept distinct. A null group is NOT_PROVIDED, "-" is INCOMPLETE, and
     * digits are PRESENT. INVALID only occurs when the digits cannot be parsed as an int.
     */
    public static Component parse(String text) {
      if (text == null) {
        return NOT_PROVIDED;
      }

      if (INCOMPLETE_PLACEHOLDER.equals(text)) {
        return INCOMPLETE;
      }

      try {
        int value = Integer.parseInt(text);
        return new Component(value);
      } catch (NumberFormatException exception) {
        return INVALID;
      }
    }

    public int getValue() {
      return value;
    }

    /**
     * Only PRESENT yields a value. Incomplete and not-provided fields both throw.
     */
    public int getValueOrThrow(String message) {
      if (state != ComponentState.PRESENT) {
        throw new NoSuchElementException(message);
      }

      return value;
    }

    public int getValueOrElse(int defaultValue) {
      if (state != ComponentState.PRESENT) {
        return defaultValue;
      }

      return value;
    }

    public OptionalInt tryGetValue() {
      if (state == ComponentState.PRESENT) {
        return OptionalInt.of(value);
      }

      return OptionalInt.empty();
    }

    public boolean isInvalid() {
      return state == ComponentState.INVALID;
    }

    public boolean isProvided() {
      return state != ComponentState.NOT_PROVIDED;
    }

    public boolean isPresent() {
      return state == ComponentState.PRESENT;
    }

    public boolean isIncomplete() {
      return state == ComponentState.INCOMPLETE;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      Component component = (Component)o;
      return value == component.value && state == component.state;
    }

    @Override
    public int hashCode() {
      return Objects.hash(value, state);
    }

  }

  private enum DateDataType {
    /** Represents a complete CDISC date. */
    DATE,
    /** Represents a complete CDISC time. */
    TIME,
    /** Represents a complete CDISC date/time. */
    DATE_TIME,
    /** Represents a combination of partial date/time components. */
    PARTIAL_DATE_TIME,
    /** Represents a combination of consecutive date components that are not all present (e.g., "2012-01"). */
    PARTIAL_DATE,
    /** Represents a combination of consecutive time components that are not all present (e.g., "12:30"). */
    PARTIAL_TIME,
    /** Represents a CDISC date/time that is composed of one or more incomplete date/time components. */
    INCOMPLETE_DATE_TIME;

    @Nullable
    public static DateDataType getCommonRepresentation(@Nullable DateDataType first,
                                                       @Nullable DateDataType second) {
      // A null side means the date or time half is absent, so the other half's type is used
      // unchanged.
      if (first == null) {
        return second;
      }

      if (second == null) {
        return first;
      }

      if (first == second) {
        return first;
      }

      switch (first) {
        case DATE:
          return upgradeFromDate(second);
        // The merge is symmetric. Each helper lists every other type, and the DATE default is
        // reached only for the type the helper itself handles, which is caught earlier by the
        // equality check.
        case TIME:
          return upgradeFromTime(second);
        case DATE_TIME:
          return upgradeFromDateTime(second);
        case PARTIAL_DATE_TIME:
          return upgradeFromPartialDateTime(second);
        case PARTIAL_DATE:
          return upgradeFromPartialDate(second);
        case PARTIAL_TIME:
          return upgradeFromPartialTime(second);
        case INCOMPLETE_DATE_TIME:
          return upgradeFromIncompleteDateTime(second);
      }

      return DATE;
    }

    private static DateDataType upgradeFromTime(DateDataType other) {
      switch (other) {
        case DATE:
        case DATE_TIME:
          return DATE_TIME;
        case PARTIAL_DATE_TIME:
        case PARTIAL_DATE:
          return PARTIAL_DATE_TIME;
        case PARTIAL_TIME:
          return PARTIAL_TIME;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromDate(DateDataType other) {
      switch (other) {
        case TIME:
        case DATE_TIME:
          return DATE_TIME;
        case PARTIAL_DATE_TIME:
        case PARTIAL_TIME:
          return PARTIAL_DATE_TIME;
        case PARTIAL_DATE:
          return PARTIAL_DATE;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromDateTime(DateDataType other) {
      switch (other) {
        case DATE:
        case TIME:
          return DATE_TIME;
        case PARTIAL_DATE_TIME:
        case PARTIAL_DATE:
        case PARTIAL_TIME:
          return PARTIAL_DATE_TIME;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromPartialTime(DateDataType other) {
      switch (other) {
        case DATE:
        case DATE_TIME:
        case PARTIAL_DATE_TIME:
        case PARTIAL_DATE:
          return PARTIAL_DATE_TIME;
        case TIME:
          return PARTIAL_TIME;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromPartialDate(DateDataType other) {
      switch (other) {
        case DATE:
          return PARTIAL_DATE;
        case TIME:
        case DATE_TIME:
        case PARTIAL_DATE_TIME:
        case PARTIAL_TIME:
          return PARTIAL_DATE_TIME;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromPartialDateTime(DateDataType other) {
      switch (other) {
        case DATE:
        case TIME:
        case DATE_TIME:
        case PARTIAL_DATE:
        case PARTIAL_TIME:
          return PARTIAL_DATE_TIME;
        case INCOMPLETE_DATE_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

    private static DateDataType upgradeFromIncompleteDateTime(DateDataType other) {
      switch (other) {
        case DATE:
        case TIME:
        case DATE_TIME:
        case PARTIAL_DATE_TIME:
        case PARTIAL_DATE:
        case PARTIAL_TIME:
          return INCOMPLETE_DATE_TIME;
        default:
          return DATE;
      }
    }

  }

}
