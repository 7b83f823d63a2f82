/*
 * Stand-in for Flagstone Transform 2.x's FSGradient (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.Gradient.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.Gradient;

/** One colour stop of a gradient. */
public class FSGradient {
	final Gradient gradient;

	/** @param ratio the stop's place across the gradient, 0 to 255. */
	public FSGradient(int ratio, FSColor color) {
		this(new Gradient(ratio, color.color));
	}

	FSGradient(Gradient gradient) {
		this.gradient = gradient;
	}

	/** @return the stop's place across the gradient, 0 to 255. */
	public int getRatio() {
		return gradient.getRatio();
	}

	public FSColor getColor() {
		return new FSColor(gradient.getColor());
	}
}
