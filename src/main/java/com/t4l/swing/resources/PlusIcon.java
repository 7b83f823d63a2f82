/*
 * Paints a plus or minus sign as filled rectangles that scale with the icon's size. The
 * constructor fixes the size and whether the vertical bar is drawn, and paintIcon reads them on
 * each paint.
 */
package com.t4l.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A painted plus sign, as on buttons that add an item. It is grey on a disabled component.
 */
public class PlusIcon implements Icon {

	private final int width, height;
	private final boolean vertical;

	/**
	 * @param width the width of the icon in pixels.
	 * @param height the height of the icon in pixels.
	 */
	public PlusIcon(int width, int height) {
		this(width, height, true);
	}

	/** @param vertical false to leave out the vertical bar (a minus sign). */
	protected PlusIcon(int width, int height, boolean vertical) {
		this.width = width;
		this.height = height;
		this.vertical = vertical;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Hints and colour are set on a copy, so the caller's Graphics is left unchanged; the
		// finally block disposes the copy even if painting throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			// A null component is painted in the enabled dark grey.
			g2.setColor(c == null || c.isEnabled() ? new Color(0x404040) : new Color(0xa0a0a0));
			// The bars are about a fifth of the icon thick and centered in it.
			int thickness = Math.max(1, Math.min(width, height) / 5);
			// For a 16x16 icon the thickness is 16/5 = 3, so the horizontal bar is 16 wide and 3
			// tall, starting at y + (16 - 3) / 2 = y + 6.
			g2.fillRect(x, y + (height - thickness) / 2, width, thickness);
			if (vertical)
				g2.fillRect(x + (width - thickness) / 2, y, thickness, height);
		} finally {
			g2.dispose();
		}
	}
}
