/*
 * Stand-in for Flagstone Transform 2.x's FSMorphSolidFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.MorphSolidFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.MorphSolidFill;

/** Fills with a colour that changes from a start colour to an end colour as a shape morphs. */
public class FSMorphSolidFill extends FSFillStyle {
	private final MorphSolidFill fill;

	public FSMorphSolidFill(FSColor start, FSColor end) {
		fill = new MorphSolidFill(start.color, end.color);
	}

	public FSColor getStartColor() {
		return new FSColor(fill.getStartColor());
	}

	public FSColor getEndColor() {
		return new FSColor(fill.getEndColor());
	}
}
