/*
 * Stand-in for Flagstone Transform 2.x's FSColorTransform (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.datatype.ColorTransform.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.ColorTransform;

/** Multiplies each colour channel, then adds to it. */
public class FSColorTransform {
	private final ColorTransform transform = new ColorTransform(1f, 1f, 1f, 1f);

	public float getMultiplyRed() {
		return transform.getMultiplyRed();
	}

	public float getMultiplyGreen() {
		return transform.getMultiplyGreen();
	}

	public float getMultiplyBlue() {
		return transform.getMultiplyBlue();
	}

	public float getMultiplyAlpha() {
		return transform.getMultiplyAlpha();
	}

	public int getAddRed() {
		return transform.getAddRed();
	}

	public int getAddGreen() {
		return transform.getAddGreen();
	}

	public int getAddBlue() {
		return transform.getAddBlue();
	}

	public int getAddAlpha() {
		return transform.getAddAlpha();
	}
}
