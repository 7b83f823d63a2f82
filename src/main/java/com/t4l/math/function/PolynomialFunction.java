/*
 * Stores the coefficients lowest power first. evaluate uses Horner's rule, and evaluateInverse
 * first trims zero top coefficients to find the real degree.
 */
package com.t4l.math.function;

/**
 * A polynomial c0 + c1*x + c2*x^2 + ...
 */
public class PolynomialFunction implements Function {
	private final double[] coefficients;

	/** @param coefficients c0, c1, ... (lowest power first). */
	public PolynomialFunction(double... coefficients) {
		this.coefficients = coefficients.clone();
	}

	/** The line through (x1, y1) and (x2, y2). */
	public static PolynomialFunction createFit(double x1, double y1, double x2, double y2) {
		double slope = (y2 - y1) / (x2 - x1);
		return new PolynomialFunction(y1 - slope * x1, slope);
	}

	public double evaluate(double x) {
		double sum = 0;
		// Horner's rule from the highest power: for {1, 2, 3} at x = 2, sum goes 3, 8, 17, which
		// equals 1 + 4 + 12.
		for (int i = coefficients.length - 1; i >= 0; i--)
			sum = sum * x + coefficients[i];
		return sum;
	}

	/**
	 * Solves polynomials of degree one or less (a constant has no single solution: none is
	 * given).
	 *
	 * @throws UnsupportedOperationException for higher degrees.
	 */
	public double[] evaluateInverse(double y) {
		int degree = coefficients.length - 1;
		// Zero top coefficients don't count, so {4, 2, 0} is solved as 4 + 2x and y = 8 gives x =
		// 2. An empty array gives degree -1 and no solutions.
		while (degree > 0 && coefficients[degree] == 0)
			degree--;
		if (degree > 1)
			throw new UnsupportedOperationException("degree " + degree);
		if (degree < 1)
			return new double[0];
		return new double[] { (y - coefficients[0]) / coefficients[1] };
	}
}
