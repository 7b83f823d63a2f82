package com.t4l.visual.graphics;

import java.awt.geom.Rectangle2D;

/**
 * Converts objects of a drawing (such as paints) into others that stand in for them.
 */
public interface VGFilter {
	/**
	 * @param obj the object to convert
	 * @param r the bounds of the area the object is used over
	 * @return the converted object, or obj itself when it needs no change
	 */
	public Object filter(Object obj, Rectangle2D r);
}
