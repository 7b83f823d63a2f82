/*
 * Builds rectangle-to-rectangle scale-and-translate transforms and computes the bounds of a
 * rectangle after a transform.
 */
package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Helpers for affine transforms between rectangles.
 */
public class AffineTransformUtils {

	/**
	 * @return the transform (a scale and a translation) that maps the source rectangle onto the
	 *         destination rectangle: the source's corners land on the destination's corners.
	 */
	public static AffineTransform createTransform(Rectangle2D src, Rectangle2D dst) {
		AffineTransform t = new AffineTransform();
		// Applied to points in reverse order: move the source corner to the origin, scale by the
		// size ratio, then move to the destination corner. For example, src (10,10,20,20) onto dst
		// (0,0,40,40) maps (10,10) to (0,0) and (30,30) to (40,40).
		t.translate(dst.getX(), dst.getY());
		t.scale(dst.getWidth() / src.getWidth(), dst.getHeight() / src.getHeight());
		t.translate(-src.getX(), -src.getY());
		return t;
	}

	/**
	 * @return the bounds of the rectangle after the transform (a new rectangle; the argument is
	 *         not changed).
	 */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		// A null transform counts as the identity.
		if (t == null)
			return (Rectangle2D) r.clone();
		return t.createTransformedShape(r).getBounds2D();
	}
}
