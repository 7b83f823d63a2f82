/*
 * Walks a fixed sequence of segments: one moveTo at the first arc's start, a cubic for each whole
 * arc, at most one cubic for the cut arc, and an optional close. The constructor works out the
 * counts from the completion fraction; currentSegment then maps the index onto those ranges. The
 * arcs array is read but never changed here.
 */
package com.t4l.vb;

import java.awt.geom.PathIterator;

/**
 * Iterates over the path through a curve's points made of its Hermite arcs:
 * arc i runs from point i to point i+1, the last one back to point 0. Only the
 * given fraction of the whole loop of arcs is walked (an open curve of n points
 * uses (n-1)/n, leaving out the closing arc); a partial arc is cut at the
 * matching point. A closed curve drawn completely ends with SEG_CLOSE.
 */
public class CurvePathIterator implements PathIterator {
	private final HermiticArc[] arcs;
	private final int fullArcs;
	private final float partial;
	private final boolean close;
	private final int segmentCount;
	/**
	 * This is 0 for the moveTo; index k > 0 stands for arc k - 1, or for the close once the arcs
	 * run out.
	 */
	private int index = 0;
	private final float[] buffer = new float[6];

	/**
	 * @param arcs
	 *            the arcs; the first <code>npoints</code> are used.
	 * @param npoints
	 *            the number of points (and arcs in the whole loop).
	 * @param completion
	 *            the fraction of the loop to walk, from 0 to 1.
	 * @param closed
	 *            whether the path is closed when the loop is complete.
	 */
	public CurvePathIterator(HermiticArc[] arcs, int npoints, float completion,
			boolean closed) {
		this.arcs = arcs;
		if (npoints <= 0) {
			fullArcs = 0;
			partial = 0;
			close = false;
			segmentCount = 0;
			return;
		}
		// Written as !(completion > 0) so that NaN is also treated as 0.
		if (!(completion > 0)) {
			completion = 0;
		} else if (completion > 1) {
			completion = 1;
		}
		// For example, with 4 points and completion 0.6, length is 2.4, giving 2 whole arcs, a
		// partial of 0.4 and 4 segments (moveTo plus 3 cubics). With completion 1 and closed,
		// length is 4, close is true, and there are 6 segments.
		float length = completion * npoints;
		int rounded = Math.round(length);
		// A product a hair off a whole number because of float rounding is snapped to it.
		// Otherwise a tiny partial arc would appear, or fullArcs would fall one short and the
		// close would be lost.
		if (Math.abs(length - rounded) < 1e-4f) {
			length = rounded;
		}
		fullArcs = (int) Math.floor(length);
		partial = length - fullArcs;
		// The close is added only when every arc, including the one back to point 0, has been
		// walked.
		close = closed && fullArcs == npoints;
		segmentCount = 1 + fullArcs + (partial > 0 ? 1 : 0) + (close ? 1 : 0);
	}

	public int getWindingRule() {
		return WIND_NON_ZERO;
	}

	public boolean isDone() {
		return index >= segmentCount;
	}

	public void next() {
		index++;
	}

	public int currentSegment(float[] coords) {
		if (index == 0) {
			coords[0] = arcs[0].getStartX();
			coords[1] = arcs[0].getStartY();
			return SEG_MOVETO;
		}
		int arc = index - 1;
		if (arc < fullArcs) {
			arcs[arc].getCubicSegment(1, coords);
			return SEG_CUBICTO;
		}
		// A partial above 0 means length < npoints, so fullArcs < npoints and arcs[fullArcs] is
		// within the used arcs.
		if (arc == fullArcs && partial > 0) {
			arcs[arc].getCubicSegment(partial, coords);
			return SEG_CUBICTO;
		}
		// SEG_CLOSE writes no coordinates.
		return SEG_CLOSE;
	}

	public int currentSegment(double[] coords) {
		// The float result goes through one reused buffer, so this iterator must not be shared
		// between threads.
		int type = currentSegment(buffer);
		for (int i = 0; i < 6; i++) {
			coords[i] = buffer[i];
		}
		return type;
	}
}
