/*
 * Keeps one sorted list of disjoint ranges, and each add merges the new interval with every range
 * it overlaps or touches before inserting the result in its sorted place.
 */
package com.t4l.math;

import java.util.ArrayList;
import java.util.List;

/**
 * A union of intervals on the number line. Intervals that overlap or touch are merged, so the
 * ranges it gives are sorted and apart from each other.
 */
public class NumberLine {
	/** Sorted by min; no two ranges overlap or touch. */
	private final List<NumberRange> ranges = new ArrayList<NumberRange>();

	public NumberLine() {
	}

	/** Adds the interval [start, end] to this union. */
	public void add(double start, double end) {
		// Reversed bounds are swapped, so add(5, 2) adds [2, 5].
		if (end < start) {
			double t = start;
			start = end;
			end = t;
		}
		// Ranges that end before start are skipped, and ranges that overlap or touch are absorbed
		// and removed; the first range starting after end stops the walk. With [0,1] and [3,4],
		// add(1, 3) absorbs both and leaves [0,4].
		int i = 0;
		while (i < ranges.size()) {
			NumberRange r = ranges.get(i);
			if (r.getMax() < start) {
				i++;
			} else if (r.getMin() > end) {
				break;
			} else {
				start = Math.min(start, r.getMin());
				end = Math.max(end, r.getMax());
				ranges.remove(i);
			}
		}
		ranges.add(i, new NumberRange(start, end));
	}

	/** The merged ranges in ascending order. */
	public NumberRange[] getNumberRanges() {
		return ranges.toArray(new NumberRange[ranges.size()]);
	}

	public String toString() {
		return ranges.toString();
	}
}
