/*
 * Holds a line as a slope and an intercept, both worked out once from two points; evaluate maps x
 * to y and evaluateInverse maps y back to x.
 */
package com.t4l.math;

/**
 * The straight line through two points (x1, y1) and (x2, y2): y = slope * x + intercept.
 */
public class LinearFunction {
	private final double slope, intercept;

	public LinearFunction(double x1, double y1, double x2, double y2) {
		// Equal x values give an infinite or NaN slope here, since double division does not throw.
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	/** The y for an x. */
	public double evaluate(double x) {
		return slope * x + intercept;
	}

	/** The x for a y. */
	public double evaluateInverse(double y) {
		return (y - intercept) / slope;
	}

	public String toString() {
		return "LinearFunction[ y = " + slope + " * x + " + intercept + " ]";
	}
}
