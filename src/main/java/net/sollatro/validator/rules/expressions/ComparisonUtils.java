package net.sollatro.validator.rules.expressions;

import java.math.BigDecimal;

public class ComparisonUtils {

	/** The default tolerance used for floating point comparisons */
	public static final double DEFAULT_EPSILON = 1E-3D;

	private ComparisonUtils() {

	}

	/**
	 * Checks if two floating point numbers are within a small percentage of each
	 * other. While the epsilon parameter controls the maximum allowed difference in
	 * the values, there is no way to know how accurate the values are. Also, the
	 * values should not be too close to zero. <code>epsilon</code> should be
	 * adjusted with caution.
	 * <p>
	 * The idea behind comparing using a tolerance value is that floating point
	 * numbers are just an approximation of a real number. Thus, for example 0.01 +
	 * 0.01 + 0.01 + 0.01 + 0.01 + 0.01 + 0.01 = 0.07000000000000001.
	 * However, this approximation should be close enough for calculations.
	 *
	 * @param left
	 *            The first value to be evaluated. Must not be {@code null}.
	 * @param right
	 *            The second value to be evaluated. Must not be {@code null}.
	 * @param epsilon
	 *            The allowed percentage of difference of the two numbers.
	 * @return true if the numbers are nearly equal. False otherwise.
	 */
	public static boolean nearlyEqual(BigDecimal left, BigDecimal right, double epsilon) {
		// Exact BigDecimal equality is checked first, so values differing only in scale (1.0 and
		// 1.00) always match, with no loss from converting to double.
		if (left.compareTo(right) == 0) {
			return true;
		}
		
		double a = left.doubleValue();
		double b = right.doubleValue();

		final double absA = Math.abs(a);
		final double absB = Math.abs(b);
		final double diff = Math.abs(a - b);

		// Near zero the relative error is unstable, so an absolute threshold of epsilon *
		// Float.MIN_NORMAL is used instead (about 1.2E-41 with the default epsilon).
		if (a == 0 || b == 0 || diff < Float.MIN_NORMAL) {
			// a or b is zero or both are extremely close to it relative error is
			// less meaningful here
			return diff < (epsilon * Float.MIN_NORMAL);
		} else { // use relative error
			// Difference relative to the summed magnitudes, e.g. 100 and 100.1 give 0.1 / 200.1 ≈
			// 0.0005, which is under the default 0.001.
			return diff / (absA + absB) < epsilon;
		}

	}

}
