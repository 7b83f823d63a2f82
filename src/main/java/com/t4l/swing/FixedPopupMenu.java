/*
 * Moves a popup menu just enough that it lies within the usable area of its invoker's screen, then
 * shows it there.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that always shows whole on the screen of its invoker: where it would cross an edge
 * of the screen's usable area, it is moved inside.
 */
public class FixedPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	/** @param name the name of this menu. */
	public FixedPopupMenu(String name) {
		setName(name);
	}

	public void show(Component invoker, int x, int y) {
		GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
		if (gc != null && invoker.isShowing()) {
			Rectangle screen = gc.getBounds();
			// The screen insets remove areas such as task bars from the screen bounds.
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			screen.x += insets.left;
			screen.y += insets.top;
			screen.width -= insets.left + insets.right;
			screen.height -= insets.top + insets.bottom;
			Dimension size = getPreferredSize();
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, invoker);
			// The right edge is applied first and the left edge second, so a menu wider than the
			// screen starts at the left edge.
			int sx = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - size.width));
			int sy = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - size.height));
			// The shift found in screen coordinates is added back to the invoker-relative point
			// that super.show expects.
			x += sx - p.x;
			y += sy - p.y;
		}
		// If the invoker is not showing or has no configuration, the given point is used as it is.
		super.show(invoker, x, y);
	}
}
