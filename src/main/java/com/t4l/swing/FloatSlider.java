/*
 * Maps a JSlider's integer positions linearly onto a float range that is fixed at construction.
 * getFloatValue scales the current position up to a float. setFloatValue scales a float back down
 * and rounds it to the nearest position, and setFloatValueSafely clamps the value before doing the
 * same. The float bounds are final, while the integer bounds are read from the JSlider model on
 * every call.
 */
package com.t4l.swing;

import javax.swing.JSlider;

/**
 * A <code>JSlider</code> over a range of float values. The slider's integer positions are spread
 * evenly over the float range: the lowest position is the float minimum and the highest is the
 * float maximum.
 */
public class FloatSlider extends JSlider {

	private static final long serialVersionUID = 1L;

	/** The number of positions a slider made by {@link #FloatSlider(float, float)} has. */
	private static final int DEFAULT_STEPS = 1000;

	/**
	 * Fixed at construction; setMinimum or setMaximum on the slider change only the integer
	 * positions, not these bounds.
	 */
	private final float floatMin, floatMax;

	/**
	 * Creates a horizontal slider with 1000 steps, set to its minimum.
	 *
	 * @param min the smallest value.
	 * @param max the largest value.
	 */
	public FloatSlider(float min, float max) {
		this(HORIZONTAL, min, max, 0, DEFAULT_STEPS);
	}

	/**
	 * Creates a slider set to its minimum.
	 *
	 * @param orientation <code>HORIZONTAL</code> or <code>VERTICAL</code>.
	 * @param min the smallest value.
	 * @param max the largest value.
	 * @param intMin the integer position of <code>min</code>.
	 * @param intMax the integer position of <code>max</code>.
	 */
	public FloatSlider(int orientation, float min, float max, int intMin, int intMax) {
		super(orientation, intMin, intMax, intMin);
		// Written as a negation so that NaN for either bound is rejected too.
		if (!(max > min))
			throw new IllegalArgumentException("The maximum (" + max + ") must be larger than the minimum (" + min + ").");
		// Equal integer bounds would make the scaling in getFloatValue divide by zero.
		if (intMax <= intMin)
			throw new IllegalArgumentException("The integer maximum (" + intMax + ") must be larger than the integer minimum (" + intMin + ").");
		floatMin = min;
		floatMax = max;
	}

	/** @return the smallest value of this slider. */
	public float getFloatMinimum() {
		return floatMin;
	}

	/** @return the largest value of this slider. */
	public float getFloatMaximum() {
		return floatMax;
	}

	/** @return the value of the slider's current position. */
	public float getFloatValue() {
		// For example, a range of 0 to 2 over positions 0 to 1000: position 250 gives fraction
		// 0.25 and value 0.5.
		float fraction = (getValue() - getMinimum()) / (float) (getMaximum() - getMinimum());
		return floatMin + fraction * (floatMax - floatMin);
	}

	/**
	 * Moves the slider to the position nearest to a value.
	 *
	 * @param value a value from the minimum to the maximum.
	 * @throws IllegalArgumentException if the value is outside the slider's range.
	 */
	public void setFloatValue(float value) {
		// Negated so that NaN fails as well.
		if (!(value >= floatMin && value <= floatMax))
			throw new IllegalArgumentException("The value " + value + " is outside [" + floatMin + ", " + floatMax + "].");
		float fraction = (value - floatMin) / (floatMax - floatMin);
		// Math.round picks the nearest position; for example, 0.3333 in the range 0 to 1 over 1000
		// steps gives position 333.
		int position = getMinimum() + Math.round(fraction * (getMaximum() - getMinimum()));
		setValue(position);
	}

	/**
	 * Like {@link #setFloatValue(float)}, but a value outside the range moves the slider to the
	 * nearest end instead of failing (a NaN moves it to the minimum).
	 */
	public void setFloatValueSafely(float value) {
		// NaN fails every comparison, so it has to be tested on its own.
		if (Float.isNaN(value) || value < floatMin)
			value = floatMin;
		else if (value > floatMax)
			value = floatMax;
		setFloatValue(value);
	}
}
