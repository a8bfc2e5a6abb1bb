/*
 * Trims display format strings: removeDot drops one trailing dot and removeWidth strips the
 * trailing digits. Null passes through both.
 */
package net.sollatro.validator.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class FormatSupport {

  /**
   * Matches trailing digits with an optional final dot, so "DATE9." becomes "DATE" and "BEST12"
   * becomes "BEST".
   */
  private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+\\.?$");

  private FormatSupport() {
    // Utility Class
  }

  @Nullable
  public static String removeDot(@Nullable String fullFormat) {
    if (fullFormat == null) {
      return null;
    }
    if (fullFormat.endsWith(".")) {
      return fullFormat.substring(0, fullFormat.length() - 1);
    }
    return fullFormat;
  }

  @Nullable
  public static String removeWidth(@Nullable String fullFormat) {
    if (fullFormat == null) {
      return null;
    }
    Matcher matcher = TRAILING_DIGITS.matcher(fullFormat);
    return matcher.replaceAll("");
  }
}
