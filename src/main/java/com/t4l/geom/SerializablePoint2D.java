/*
 * Copies any Point2D's coordinates into a serializable double-precision point.
 */
package com.t4l.geom;

import java.awt.geom.Point2D;

/**
 * A point with double coordinates that can be serialized, for the fields of serializable paints
 * and actions.
 */
public class SerializablePoint2D extends Point2D.Double {
	private static final long serialVersionUID = 1L;

	public SerializablePoint2D(Point2D p) {
		super(p.getX(), p.getY());
	}
}
