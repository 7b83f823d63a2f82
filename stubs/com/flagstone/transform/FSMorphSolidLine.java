/*
 * Stand-in for Flagstone Transform 2.x's FSMorphSolidLine (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.linestyle.MorphLineStyle.
 */
package com.flagstone.transform;

import com.flagstone.transform.linestyle.MorphLineStyle;

/** An outline whose width (in twips) and colour change from start to end as a shape morphs. */
public class FSMorphSolidLine extends FSLineStyle {
	private final MorphLineStyle style;

	public FSMorphSolidLine(int startWidth, int endWidth, FSColor start, FSColor end) {
		style = new MorphLineStyle(startWidth, endWidth, start.color, end.color);
	}

	public int getStartWidth() {
		return style.getStartWidth();
	}

	public int getEndWidth() {
		return style.getEndWidth();
	}

	public FSColor getStartColor() {
		return new FSColor(style.getStartColor());
	}

	public FSColor getEndColor() {
		return new FSColor(style.getEndColor());
	}
}
