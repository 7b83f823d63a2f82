/*
 * A button delegate. installDefaults makes the button transparent, turns on rollover and adds
 * padding. paint fills and outlines a rounded rectangle on a copy of the graphics, then lets
 * BasicButtonUI draw the icon and text on the original. The empty paintButtonPressed adds nothing
 * while the button is pressed.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints a large button (such as an icon above its text) as a gently rounded
 * panel with a vertical gradient, which turns upside down while the button is pressed.
 */
public class GradientButtonUI extends BasicButtonUI {
	private static final Color LIGHT = new Color(0xfafafa), DARK = new Color(0xdcdcdc);
	private static final Color ROLLOVER = new Color(0xcfd6e0), BORDER = new Color(0x9a9a9a);

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setRolloverEnabled(true);
		b.setFocusPainted(false);
		if (b.getBorder() == null || b.getBorder() instanceof UIResource)
			b.setBorder(new BorderUIResource.EmptyBorderUIResource(6, 10, 6, 10));
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		// A copy, so antialiasing and the gradient paint don't carry over into the text that
		// super.paint draws.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Arc of 6 pixels, and one pixel less than the size so the outline stays inside the
		// component.
		RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, b.getWidth() - 1, b.getHeight() - 1, 6, 6);
		boolean pressed = model.isArmed() && model.isPressed() || model.isSelected();
		// Rollover changes the dark colour only while the button is not pressed. Pressing swaps
		// the gradient's ends, so the light colour sits at the bottom.
		Color bottom = model.isRollover() && !pressed ? ROLLOVER : DARK;
		g.setPaint(pressed ? new GradientPaint(0, 0, bottom, 0, b.getHeight(), LIGHT)
				: new GradientPaint(0, 0, LIGHT, 0, b.getHeight(), bottom));
		g.fill(shape);
		g.setColor(b.isEnabled() ? BORDER : BORDER.brighter());
		g.draw(shape);
		g.dispose();
		super.paint(g0, c);
	}

	@Override
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// the pressed look is painted with the background in paint()
	}
}
