/*
 * Stand-in for Flagstone Transform 2.x's FSColor (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.datatype.Color.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Color;

/** A colour with red, green, blue and alpha levels of 0 to 255. */
public class FSColor {
	final Color color;

	public FSColor(int red, int green, int blue, int alpha) {
		this(new Color(red, green, blue, alpha));
	}

	FSColor(Color color) {
		this.color = color;
	}

	public int getRed() {
		return color.getRed();
	}

	public int getGreen() {
		return color.getGreen();
	}

	public int getBlue() {
		return color.getBlue();
	}

	public int getAlpha() {
		return color.getAlpha();
	}
}
