/*
 * Stand-in for Flagstone Transform 2.x's FSMorphBitmapFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.MorphBitmapFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.MorphBitmapFill;

/**
 * Fills with an image the movie defines, placed by a transform that changes from a start to an end
 * transform as a shape morphs. The image is tiled and smoothed.
 */
public class FSMorphBitmapFill extends FSFillStyle {
	private final MorphBitmapFill fill;

	public FSMorphBitmapFill(int identifier, FSCoordTransform start, FSCoordTransform end) {
		fill = new MorphBitmapFill(true, true, identifier, FSCoordTransform.unwrap(start), FSCoordTransform.unwrap(end));
	}

	public int getIdentifier() {
		return fill.getIdentifier();
	}

	public FSCoordTransform getStartTransform() {
		return FSCoordTransform.wrap(fill.getStartTransform());
	}

	public FSCoordTransform getEndTransform() {
		return FSCoordTransform.wrap(fill.getEndTransform());
	}
}
