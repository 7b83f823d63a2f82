/*
 * Wraps another icon and paints it uniformly scaled into a fixed square, centred with empty bands
 * on the shorter sides, while reporting the square as its size.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon drawn scaled to fit a square (keeping its shape, centered in it).
 */
public class ScaledIcon implements Icon {
	private final Icon icon;
	private final int size;

	/** @param size the width and height of this icon. */
	public ScaledIcon(Icon icon, int size) {
		this.icon = icon;
		this.size = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return;
		// The smaller ratio fits the longer side: a 200x100 icon in a 50 square gets scale 0.25
		// and is drawn 50x25, offset 12.5 pixels from the top.
		double scale = Math.min(size / (double) icon.getIconWidth(), size / (double) icon.getIconHeight());
		// Painting into a copy keeps the transform and the interpolation hint off the caller's
		// graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.translate(x + (size - icon.getIconWidth() * scale) / 2, y + (size - icon.getIconHeight() * scale) / 2);
		g2.scale(scale, scale);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}
}
