/*
 * An immutable interval with final fields set once in the constructor. contains treats shared
 * edges as inside and collidesWith ignores them, while getOverlap builds a new range from the
 * intersection.
 */
package com.t4l.math;

/**
 * A closed interval [min, max] of the number line, optionally tagged with the object it stands
 * for.
 */
public class NumberRange {
	protected final double min;
	protected final double max;
	protected final Object data;

	public NumberRange(double min, double max) {
		this(min, max, null);
	}

	/**
	 * @param data the object this range describes (for example a scene); may be null
	 */
	public NumberRange(double min, double max, Object data) {
		// Equal bounds are allowed and give a single-point range; only a max below min is
		// rejected.
		if (max < min)
			throw new IllegalArgumentException("max (" + max + ") < min (" + min + ")");
		this.min = min;
		this.max = max;
		this.data = data;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/** Whether [start, end] lies wholly inside this range; touching edges count as inside. */
	public boolean contains(double start, double end) {
		return start >= min && end <= max;
	}

	public boolean contains(NumberRange r) {
		return contains(r.min, r.max);
	}

	/**
	 * Whether [start, end] shares more than an edge with this range: ranges that only touch
	 * (for example [0,2] and [2,3]) do not collide.
	 */
	public boolean collidesWith(double start, double end) {
		return start < max && end > min;
	}

	public boolean collidesWith(NumberRange r) {
		return collidesWith(r.min, r.max);
	}

	/**
	 * The part both ranges share, or null if they are apart. Ranges that only touch give an empty
	 * range at the touching point.
	 */
	public NumberRange getOverlap(NumberRange r) {
		// The overlap runs from the larger min to the smaller max: [0,5] and [3,8] give [3,5],
		// while for [0,2] and [3,4] min 3 lies above max 2, so the result is null.
		double newMin = Math.max(min, r.min);
		double newMax = Math.min(max, r.max);
		if (newMax < newMin)
			return null;
		// The result carries this range's data, not the data of r.
		return new NumberRange(newMin, newMax, data);
	}

	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
