/*
 * Draws a push button as a rounded rectangle with semicircular ends, and pads its sides so the
 * text sits clear of the curves.
 */
package com.t4l.plaf.mac;

import com.t4l.plaf.RoundRectButtonUI;

import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.plaf.BorderUIResource;

/**
 * A Mac-style "pad" push button: a {@link RoundRectButtonUI} whose ends are fully rounded, with
 * room for its text between them.
 */
public class PadButtonUI extends RoundRectButtonUI {

	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		// The 12-pixel left and right insets keep the text out of the rounded ends.
		b.setBorder(new BorderUIResource.EmptyBorderUIResource(3, 12, 3, 12));
	}

	protected Area getShape(AbstractButton b) {
		// One pixel less than the bounds keeps the outline's stroke inside the button. An arc as
		// large as the height makes each end a semicircle: a height of 23 gives h = 22 and end
		// radii of 11.
		double w = b.getWidth() - 1, h = b.getHeight() - 1;
		return new Area(new RoundRectangle2D.Double(0, 0, w, h, h, h));
	}
}
