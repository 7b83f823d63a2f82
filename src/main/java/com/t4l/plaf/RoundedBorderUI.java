/*
 * A toggle button delegate. installUI turns on rollover so that the model reports when the mouse
 * is over the button. paint draws a rounded outline, plus a translucent fill while the button is
 * down, beneath the icon and text that BasicToggleButtonUI then paints. The empty
 * paintButtonPressed keeps the basic pressed painting out.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * A toggle button look for a row of choices: only the icon while the button is idle; a rounded
 * outline while the mouse is over it, filled while it is pressed or selected.
 */
public class RoundedBorderUI extends BasicToggleButtonUI {

	private static final int ARC = 10;
	private static final Color OUTLINE = new Color(0x808080);
	/**
	 * Black at alpha 40 darkens whatever lies behind the button.
	 */
	private static final Color FILL = new Color(0, 0, 0, 40);

	public void installUI(JComponent c) {
		super.installUI(c);
		((AbstractButton) c).setRolloverEnabled(true);
		((AbstractButton) c).setFocusPainted(false);
	}

	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		boolean down = m.isSelected() || (m.isArmed() && m.isPressed());
		// A disabled button shows no outline or fill, even when it is selected.
		if (b.isEnabled() && (down || m.isRollover())) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (down) {
				g2.setColor(FILL);
				g2.fillRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, ARC, ARC);
			}
			g2.setColor(OUTLINE);
			g2.drawRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, ARC, ARC);
			g2.dispose();
		}
		super.paint(g, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// painted with the outline in paint()
	}
}
