/*
 * Reserves a fixed gap on every side of the component and draws an antialiased rounded rectangle
 * in a fixed grey around the whole area it is given.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A grey line with rounded corners around a component, a few pixels away from it.
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private static final int ARC = 12, GAP = 4;

	private static final Color LINE = new Color(0x999999);

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(GAP, GAP, GAP, GAP);
		return insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(LINE);
		// One is subtracted from the width and height so the one-pixel line falls inside the area
		// rather than past its right and bottom edges.
		g2.drawRoundRect(x, y, w - 1, h - 1, ARC, ARC);
		g2.dispose();
	}
}
