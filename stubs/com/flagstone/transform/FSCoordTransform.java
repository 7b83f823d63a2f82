/*
 * Stand-in for Flagstone Transform 2.x's FSCoordTransform (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.datatype.CoordTransform.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.CoordTransform;

/** A 3x3 coordinate transform; its translation is in twips (1/20 pixel). */
public class FSCoordTransform {
	final CoordTransform transform;

	public FSCoordTransform(float[][] matrix) {
		this(new CoordTransform(matrix));
	}

	FSCoordTransform(CoordTransform transform) {
		this.transform = transform;
	}

	/** @return the matrix, indexed row then column. */
	public float[][] getMatrix() {
		return transform.getMatrix();
	}

	static FSCoordTransform wrap(CoordTransform t) {
		return t == null ? null : new FSCoordTransform(t);
	}

	static CoordTransform unwrap(FSCoordTransform t) {
		return t == null ? null : t.transform;
	}
}
