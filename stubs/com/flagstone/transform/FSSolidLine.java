/*
 * Stand-in for Flagstone Transform 2.x's FSSolidLine (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.linestyle.LineStyle1.
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.LineStyle1;

/** An outline of one width (in twips) and colour. */
public class FSSolidLine extends FSLineStyle {
	private final LineStyle1 style;

	public FSSolidLine(int width, FSColor color) {
		style = new LineStyle1(width, color.color);
	}

	public int getWidth() {
		return style.getWidth();
	}

	public FSColor getColor() {
		return new FSColor(style.getColor());
	}
}
