package com.t4l.awt;

import java.awt.geom.AffineTransform;

/**
 * Something that can be moved, scaled, rotated or flipped by a transform.
 */
public interface CanTransform {
	/** Applies a transform (in the coordinates of the parent) on top of the current one. */
	public void transform(AffineTransform t);
}
