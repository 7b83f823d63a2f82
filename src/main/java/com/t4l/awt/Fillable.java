/*
 * Gets and sets the Paint that fills an object's inside.
 */
package com.t4l.awt;

import java.awt.Paint;

/**
 * Something whose inside is painted with a fill (a color, gradient or texture).
 */
public interface Fillable {
	public Paint getFill();

	public void setFill(Paint p);
}
