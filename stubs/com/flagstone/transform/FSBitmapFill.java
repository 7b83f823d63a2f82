/*
 * Stand-in for Flagstone Transform 2.x's FSBitmapFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.BitmapFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.BitmapFill;

/** Fills with an image the movie defines, placed by a transform. */
public class FSBitmapFill extends FSFillStyle {
	private final BitmapFill fill;

	/**
	 * @param type the SWF bitmap fill type: 0x40 tiled, 0x41 clipped; plus 2 when not smoothed.
	 * @param identifier the id of the image.
	 */
	public FSBitmapFill(int type, int identifier, FSCoordTransform transform) {
		fill = new BitmapFill((type & 1) == 0, (type & 2) == 0, identifier, FSCoordTransform.unwrap(transform));
	}

	public int getType() {
		return 0x40 | (fill.isTiled() ? 0 : 1) | (fill.isSmoothed() ? 0 : 2);
	}

	public int getIdentifier() {
		return fill.getIdentifier();
	}

	public FSCoordTransform getTransform() {
		return FSCoordTransform.wrap(fill.getTransform());
	}
}
