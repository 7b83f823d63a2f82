/*
 * A button delegate holding one darkening flag per instance. installUI turns off the button's own
 * painting, paint draws only the centred icon, and getPreferredSize makes the button exactly the
 * icon's size. Text is never painted, because paint does not call BasicButtonUI.paint.
 */
package com.t4l.plaf;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button look that shows only the button's icon, centred, with no background, border or focus
 * ring; it may darken the icon while the button is pressed.
 */
public class EmptyButtonUI extends BasicButtonUI {

	private final boolean darkenWhenPressed;

	/** @param darkenWhenPressed whether the icon darkens while the button is pressed. */
	public EmptyButtonUI(boolean darkenWhenPressed) {
		this.darkenWhenPressed = darkenWhenPressed;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
	}

	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		// When there is no icon for the current state, nothing is painted.
		Icon icon = b.isEnabled() ? b.getIcon() : b.getDisabledIcon();
		if (icon == null)
			return;
		// Centring uses integer division: a 20-pixel icon in a 25-pixel button sits at x = 2, and
		// an icon larger than the button gets a negative offset.
		int x = (b.getWidth() - icon.getIconWidth()) / 2, y = (b.getHeight() - icon.getIconHeight()) / 2;
		if (darkenWhenPressed && m.isArmed() && m.isPressed()) {
			// The icon is drawn off-screen first, so that SRC_ATOP tints only its opaque pixels
			// black at 30 percent and leaves transparent pixels clear.
			BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			icon.paintIcon(c, g2, 0, 0);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.3f));
			g2.setColor(Color.black);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.dispose();
			g.drawImage(image, x, y, null);
		} else {
			icon.paintIcon(c, g, x, y);
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		Icon icon = ((AbstractButton) c).getIcon();
		// Uses the normal icon whatever the button's state, and ignores insets.
		return icon == null ? new Dimension(0, 0) : new Dimension(icon.getIconWidth(), icon.getIconHeight());
	}
}
