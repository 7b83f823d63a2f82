/*
 * Stand-in for com.xbric.geom.TransformUtils, a geometry helper of an outside library that no
 * package registry serves; written from its caller (DVCapturePanel), with the one member it calls.
 */
package com.xbric.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class TransformUtils {

	/** The transform that scales and moves the rectangle src onto dst. */
	public static AffineTransform createAffineTransform(Rectangle2D src, Rectangle2D dst) {
		AffineTransform t = AffineTransform.getTranslateInstance(dst.getX(), dst.getY());
		t.scale(dst.getWidth() / src.getWidth(), dst.getHeight() / src.getHeight());
		t.translate(-src.getX(), -src.getY());
		return t;
	}
}
