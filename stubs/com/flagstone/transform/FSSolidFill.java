/*
 * Stand-in for Flagstone Transform 2.x's FSSolidFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.SolidFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.SolidFill;

/** Fills with one colour. */
public class FSSolidFill extends FSFillStyle {
	private final SolidFill fill;

	public FSSolidFill(FSColor color) {
		fill = new SolidFill(color.color);
	}

	public FSColor getColor() {
		return new FSColor(fill.getColor());
	}
}
