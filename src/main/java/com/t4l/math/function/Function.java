/*
 * Implemented by PolynomialFunction and by PiecewiseFunction, which joins several functions into
 * one.
 */
package com.t4l.math.function;

/**
 * A function of one real variable that can also be solved for x.
 */
public interface Function {
	public double evaluate(double x);

	/** Every x at which the function equals y, in ascending order (empty if none). */
	public double[] evaluateInverse(double y);
}
