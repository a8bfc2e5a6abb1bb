package net.sollatro.validator.util;

public class Values {
    // Rounds only the fractional part, keeping the given number of significant digits of it.
    public static double round(final double value, final int precision) {
        final double whole = (long) value;

        final double fraction = value - whole;

        // Avoids log10(0), which is negative infinity.
        if (fraction == 0) return value;

        final double absoluteFraction = fraction >= 0 ? fraction : -fraction;

        // Scales so the fraction keeps precision significant digits, e.g. 0.00456 with precision 2
        // gives 10^4, then 46/10^4 = 0.0046.
        final double precisionAdjustment
                = Math.pow(
                10,
                precision - (int) Math.ceil(Math.log10(absoluteFraction))
        );

        return whole + Math.round(fraction * precisionAdjustment) / precisionAdjustment;
    }
}
