/*
 * A Swing button delegate. installDefaults prepares the button; paint draws the face and bevel
 * itself and then lets BasicButtonUI draw the icon and text on top. The empty paintButtonPressed
 * keeps BasicButtonUI from painting a pressed fill over the face.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints a small square bevel: a light top-left edge and a dark bottom-right
 * edge, swapped (sunken) while the button is pressed; the face darkens on rollover.
 */
public class BevelButtonUI extends BasicButtonUI {
	private static final Color FACE = new Color(0xe8e8e8), ROLLOVER = new Color(0xd8dde4), PRESSED = new Color(0xc8c8c8);
	private static final Color LIGHT = Color.white, DARK = new Color(0x808080);

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setRolloverEnabled(true);
		b.setFocusPainted(false);
		// A border set by the application stays; only a missing border or a look-and-feel border
		// is replaced by 3-pixel padding.
		if (b.getBorder() == null || b.getBorder() instanceof UIResource)
			b.setBorder(new BorderUIResource.EmptyBorderUIResource(3, 3, 3, 3));
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		// Selected counts as pressed, so toggle buttons stay sunken while they are on.
		boolean pressed = model.isArmed() && model.isPressed() || model.isSelected();
		// One less than the size, so the right and bottom lines fall inside the component.
		int w = b.getWidth() - 1, h = b.getHeight() - 1;
		g.setColor(pressed ? PRESSED : model.isRollover() ? ROLLOVER : FACE);
		g.fillRect(0, 0, w, h);
		g.setColor(pressed ? DARK : LIGHT);
		g.drawLine(0, 0, w, 0);
		g.drawLine(0, 0, 0, h);
		g.setColor(pressed ? LIGHT : b.isEnabled() ? DARK : DARK.brighter());
		g.drawLine(0, h, w, h);
		g.drawLine(w, 0, w, h);
		super.paint(g, c);
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// the sunken look is painted in paint()
	}
}
