/*
 * Builds the fraction by expanding the absolute value into a continued fraction. It keeps the last
 * two convergents and stops when the newest is within the tolerance, the remainder is negligible,
 * or the next denominator would pass the cap.
 */
package com.t4l.vb;

/**
 * A rational approximation of a decimal number: the fraction with the
 * smallest denominator (found by continued fractions) that lies within the
 * precision of a float of the number. For example 0.1f gives 1/10 and 2.5f
 * gives 5/2. The denominator is always positive; the sign is carried by the
 * numerator.
 */
public class Fraction {

	/** The largest denominator tried. */
	private static final long MAX_DENOMINATOR = 1000000L;

	public long numerator;
	public long denominator;

	/**
	 * @param value
	 *            the number to express as a fraction.
	 */
	public Fraction(float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw new IllegalArgumentException("No fraction for " + value);
		}
		boolean negative = value < 0;
		double x = Math.abs((double) value);
		// a float holds about 7 significant digits
		double tolerance = Math.max(Math.ulp(Math.abs(value)), 1e-9);

		// convergents h/k of the continued fraction of x
		long h0 = 1, h1 = (long) Math.floor(x);
		long k0 = 0, k1 = 1;
		double rest = x - Math.floor(x);
		// For 0.1f, the first convergent is 0/1. The next term a = 9 gives 1/9, still too far. The
		// next, a = 1, gives 1/10, which lies within the float's ulp, so the loop stops there.
		while (Math.abs(x - (double) h1 / k1) > tolerance && rest > 1e-12) {
			double inverse = 1 / rest;
			long a = (long) Math.floor(inverse);
			rest = inverse - a;
			long h2 = a * h1 + h0;
			long k2 = a * k1 + k0;
			// The loop breaks before accepting the new convergent, so the result keeps the last
			// one whose denominator fits under the cap.
			if (k2 > MAX_DENOMINATOR) {
				break;
			}
			h0 = h1;
			h1 = h2;
			k0 = k1;
			k1 = k2;
		}
		numerator = negative ? -h1 : h1;
		denominator = k1;
	}

	public String toString() {
		return numerator + "/" + denominator;
	}
}
