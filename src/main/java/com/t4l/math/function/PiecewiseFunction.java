/*
 * Stores copies of the piece and breakpoint arrays. pieceAt picks the piece for an x; evaluate
 * uses that piece directly, and evaluateInverse uses pieceAt to keep only the solutions that a
 * piece can actually produce.
 */
package com.t4l.math.function;

import java.util.Arrays;

/**
 * A function made of pieces: piece i applies from breakpoint i-1 (inclusive) to breakpoint i, the
 * first piece below the first breakpoint and the last piece from the last breakpoint on.
 */
public class PiecewiseFunction implements Function {
	private final Function[] pieces;
	private final double[] breakpoints;

	/** @param breakpoints ascending, one fewer than the pieces. */
	public PiecewiseFunction(Function[] pieces, double[] breakpoints) {
		if (breakpoints.length != pieces.length - 1)
			throw new IllegalArgumentException(pieces.length + " pieces need " + (pieces.length - 1) + " breakpoints");
		this.pieces = pieces.clone();
		this.breakpoints = breakpoints.clone();
	}

	/**
	 * A linear scan: with breakpoints {0, 10}, x = -1 gives piece 0, x = 0 gives piece 1 and x =
	 * 10 gives piece 2, so a breakpoint belongs to the piece after it. The ascending order is
	 * assumed and not checked.
	 */
	private int pieceAt(double x) {
		int i = 0;
		while (i < breakpoints.length && x >= breakpoints[i])
			i++;
		return i;
	}

	public double evaluate(double x) {
		return pieces[pieceAt(x)].evaluate(x);
	}

	/** The solutions of each piece that lie in the piece's own range. */
	public double[] evaluateInverse(double y) {
		double[] found = new double[0];
		// A piece's solution is kept only where pieceAt gives that same piece, because another
		// piece applies elsewhere; the result array grows by one for each solution kept.
		for (int i = 0; i < pieces.length; i++)
			for (double x : pieces[i].evaluateInverse(y))
				if (pieceAt(x) == i) {
					found = Arrays.copyOf(found, found.length + 1);
					found[found.length - 1] = x;
				}
		Arrays.sort(found);
		return found;
	}
}
