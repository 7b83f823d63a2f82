/*
 * Draws one icon with a second pinned to its bottom right corner, and reports only the base icon's
 * size.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An icon with a second, smaller icon drawn over its bottom right corner (such as the arrow that
 * tells a button opens a menu). It has the size of the first icon.
 */
public class CompositeIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	private final Icon base, overlay;

	/**
	 * @param base the icon underneath.
	 * @param overlay the icon drawn over its bottom right corner.
	 * @param description the description of this icon, or null.
	 */
	public CompositeIcon(Icon base, Icon overlay, String description) {
		this.base = base;
		this.overlay = overlay;
		setDescription(description);
	}

	public int getIconWidth() {
		return base.getIconWidth();
	}

	public int getIconHeight() {
		return base.getIconHeight();
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		base.paintIcon(c, g, x, y);
		// For example, a 16x16 base with a 7x4 overlay painted at (0,0) puts the overlay at
		// (9,12).
		overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
	}
}
