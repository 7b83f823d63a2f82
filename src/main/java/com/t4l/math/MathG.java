/*
 * Static rounding helper: for example, 2.5 rounds to 3 and -2.5 rounds to -2.
 */
package com.t4l.math;

/**
 * Fast math helpers for graphics code.
 */
public class MathG {
	private MathG() {
	}

	/** Rounds to the nearest int (halves round up), without the cost of Math.round(double). */
	public static int roundInt(double d) {
		return (int) Math.floor(d + 0.5);
	}
}
