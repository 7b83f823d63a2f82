/*
 * Reports the rectangle an object occupies as a Rectangle2D.
 */
package com.t4l.awt;

import java.awt.geom.Rectangle2D;

/**
 * An object that occupies a rectangle.
 */
public interface HasBounds {
	Rectangle2D getBounds();
}
