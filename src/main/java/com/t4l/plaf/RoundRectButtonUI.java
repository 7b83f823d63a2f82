/*
 * A button delegate whose paint fills and outlines the Area from getShape with a top-to-bottom
 * gradient, then lets BasicButtonUI draw the icon and text. getShape reads the position and
 * direction that ButtonCluster stores in client properties. Colours and arc are static, so the
 * delegate keeps no state for any one button.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints a light, rounded rectangle with a soft vertical gradient, darker while
 * the button is pressed or selected. In a {@link ButtonCluster} only the outer corners of the
 * cluster are rounded, so the buttons look joined. One instance can serve many buttons.
 */
public class RoundRectButtonUI extends BasicButtonUI {

	private static final float ARC = 8;
	private static final Color BORDER = new Color(0x8c8c8c);
	private static final Color TOP = new Color(0xffffff);
	private static final Color BOTTOM = new Color(0xe2e2e2);
	private static final Color PRESSED_TOP = new Color(0xc8c8c8);
	private static final Color PRESSED_BOTTOM = new Color(0xdedede);
	private static final Color ROLLOVER_BOTTOM = new Color(0xd4d8de);

	/**
	 * The static factory Swing calls when this class is registered as a look-and-feel UI; each
	 * component gets its own instance.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new RoundRectButtonUI();
	}

	@Override
	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setOpaque(false);
		b.setRolloverEnabled(true);
		b.setFocusPainted(false);
		// Keeps a border set by the application; only a missing border or a look-and-feel border
		// is replaced by padding of 4 by 6 pixels.
		if (b.getBorder() == null || b.getBorder() instanceof UIResource)
			b.setBorder(new BorderUIResource.EmptyBorderUIResource(4, 6, 4, 6));
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Area shape = getShape(b);

		// Selected toggle buttons look pressed. Rollover changes only the bottom colour, and only
		// while the button is not pressed.
		boolean pressed = (model.isArmed() && model.isPressed()) || model.isSelected();
		Color top = pressed ? PRESSED_TOP : TOP;
		Color bottom = pressed ? PRESSED_BOTTOM : (model.isRollover() ? ROLLOVER_BOTTOM : BOTTOM);
		g.setPaint(new GradientPaint(0, 0, top, 0, b.getHeight(), bottom));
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

	/**
	 * The outline of a button: a rounded rectangle whose corners inside its cluster are square.
	 */
	protected Area getShape(AbstractButton b) {
		double w = b.getWidth() - 1;
		double h = b.getHeight() - 1;
		// Starts from a fully rounded rectangle and squares corners by adding half-rectangles over
		// them.
		Area area = new Area(new RoundRectangle2D.Double(0, 0, w, h, ARC, ARC));
		Object position = b.getClientProperty(ButtonCluster.POSITION_KEY);
		boolean vertical = Boolean.TRUE.equals(b.getClientProperty(ButtonCluster.VERTICAL_KEY));
		// Start means the left or top side and end the right or bottom side. A button with no
		// position, or with ONLY, keeps all four corners round.
		boolean squareStart = position == ButtonCluster.Position.MIDDLE || position == ButtonCluster.Position.LAST;
		boolean squareEnd = position == ButtonCluster.Position.MIDDLE || position == ButtonCluster.Position.FIRST;
		// Example in a row: FIRST squares the right half so only its left corners stay round, LAST
		// squares the left half, and MIDDLE squares both halves into a plain rectangle.
		if (vertical) {
			if (squareStart)
				area.add(new Area(new Rectangle2D.Double(0, 0, w, h / 2)));
			if (squareEnd)
				area.add(new Area(new Rectangle2D.Double(0, h / 2, w, h / 2)));
		} else {
			if (squareStart)
				area.add(new Area(new Rectangle2D.Double(0, 0, w / 2, h)));
			if (squareEnd)
				area.add(new Area(new Rectangle2D.Double(w / 2, 0, w / 2, h)));
		}
		return area;
	}
}
