/*
 * Paints a button as a light disc of fixed diameter centred in whatever bounds the button is
 * given, and makes only that disc react to the mouse. paint and contains both centre the circle
 * from the button's current width and height, so the drawn disc and the clickable area stay in
 * line. The size methods all report the same square, so layouts keep the button at its diameter.
 */
package com.t4l.plaf.mac;

import com.t4l.plaf.EmptyButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A round button of a fixed diameter in the Mac style: a light disc with a soft gradient and a
 * grey rim, darker while pressed, with the button's icon in its centre.
 */
public class CircleButtonUI extends EmptyButtonUI {

	/**
	 * Used both as the painted width of the disc and, rounded up, as the size the button asks for.
	 */
	private final float diameter;

	/** @param diameter the width and height of the button, in pixels. */
	public CircleButtonUI(float diameter) {
		super(false);
		this.diameter = diameter;
	}

	public void paint(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		// A button held down while the mouse is dragged off it is disarmed, so it paints unpressed
		// until the mouse comes back.
		boolean pressed = m.isArmed() && m.isPressed();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Centres the disc in the button: a width of 30 with a diameter of 20 gives x = 5.
		double x = (b.getWidth() - diameter) / 2.0, y = (b.getHeight() - diameter) / 2.0;
		// Moving in half a pixel and shrinking by one keeps the one-pixel rim inside the disc's
		// pixels: a diameter of 20 at x = 5 spans 5.5 to 24.5.
		Ellipse2D circle = new Ellipse2D.Double(x + 0.5, y + 0.5, diameter - 1, diameter - 1);
		// The gradient runs top to bottom over the disc alone, so its shading does not depend on
		// how tall the button is.
		g2.setPaint(new GradientPaint(0, (float) y, pressed ? new Color(0xc0c0c0) : Color.white, 0, (float) y + diameter,
				pressed ? new Color(0xa0a0a0) : new Color(0xd8d8d8)));
		g2.fill(circle);
		g2.setColor(b.isEnabled() ? new Color(0x707070) : new Color(0xb0b0b0));
		g2.draw(circle);
		Icon icon = b.isEnabled() ? b.getIcon() : b.getDisabledIcon();
		if (icon != null)
			icon.paintIcon(c, g2, (b.getWidth() - icon.getIconWidth()) / 2, (b.getHeight() - icon.getIconHeight()) / 2);
		// g2 is a copy, so the antialiasing hint and paint set here never reach the caller's
		// Graphics.
		g2.dispose();
	}

	public Dimension getPreferredSize(JComponent c) {
		// A fractional diameter is rounded up so the disc is not clipped: 20.5 gives a 21 by 21
		// button.
		int d = (int) Math.ceil(diameter);
		return new Dimension(d, d);
	}

	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public boolean contains(JComponent c, int x, int y) {
		// Hit testing uses the full diameter, half a pixel wider than the painted rim on each
		// side.
		return new Ellipse2D.Double((c.getWidth() - diameter) / 2.0, (c.getHeight() - diameter) / 2.0, diameter, diameter)
				.contains(x, y);
	}
}
