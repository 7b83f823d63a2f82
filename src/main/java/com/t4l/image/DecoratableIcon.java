/*
 * Paints one icon and, when enabled, a second icon aligned to its lower right corner. The reported
 * size is always the base icon's, so showing the decoration never changes layout.
 */
package com.t4l.image;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon that can show a decoration (such as a warning sign) over its lower right corner.
 */
public class DecoratableIcon implements Icon {
	private final Icon icon, decoration;
	private boolean showDecoration;

	/** The decoration is hidden until {@link #setShowDecoration(boolean)} shows it. */
	public DecoratableIcon(Icon icon, Icon decoration) {
		this.icon = icon;
		this.decoration = decoration;
	}

	public void setShowDecoration(boolean b) {
		showDecoration = b;
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		if (showDecoration && decoration != null) {
			// Example: a 12x12 decoration on a 32x32 icon lands at (x+20, y+20); a decoration
			// larger than the icon is clamped to x or y.
			decoration.paintIcon(c, g, x + Math.max(0, getIconWidth() - decoration.getIconWidth()),
					y + Math.max(0, getIconHeight() - decoration.getIconHeight()));
		}
	}
}
