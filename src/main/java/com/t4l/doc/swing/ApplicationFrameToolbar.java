/*
 * Lays out toolbar controls in one horizontal BoxLayout row. add places a control between optional
 * fixed gaps and caps its size, so it either stays at its preferred size or stretches only in
 * width. paintComponent paints either the standard background or a vertical gradient.
 */
package com.t4l.doc.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The toolbar along the top of an {@link ApplicationFrame}: its controls in a row, with gaps
 * between groups of them.
 */
public class ApplicationFrameToolbar extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Not used in this class; subclasses can reach it.
	 */
	protected final ApplicationFrame<?> appFrame;
	private final boolean paintingGradient;

	/**
	 * @param paintingGradient whether the toolbar paints a light gradient behind its controls
	 *            (else it shows its background colour).
	 */
	public ApplicationFrameToolbar(ApplicationFrame<?> appFrame, boolean paintingGradient) {
		this.appFrame = appFrame;
		this.paintingGradient = paintingGradient;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}

	/**
	 * Adds a control after the others.
	 *
	 * @param leftGap the space before it, in pixels.
	 * @param rightGap the space after it.
	 * @param stretch whether it takes the width left over.
	 */
	public void add(JComponent c, int leftGap, int rightGap, boolean stretch) {
		// Gaps of zero or less add nothing.
		if (leftGap > 0)
			addGap(leftGap);
		// Centres the control vertically in the row.
		c.setAlignmentY(CENTER_ALIGNMENT);
		// A stretching control may grow to any width but keeps its preferred height; any other
		// control is capped at its preferred size, so BoxLayout never enlarges it.
		if (stretch)
			c.setMaximumSize(new Dimension(Short.MAX_VALUE, c.getPreferredSize().height));
		else
			c.setMaximumSize(c.getPreferredSize());
		add(c);
		if (rightGap > 0)
			addGap(rightGap);
	}

	/** Adds a fixed space. */
	public void addGap(int width) {
		add(Box.createHorizontalStrut(width));
	}

	/** Adds a space that takes the width left over. */
	public void addGap() {
		add(Box.createHorizontalGlue());
	}

	/** Adds a vertical line between controls. */
	public void addSeparator() {
		JSeparator s = new JSeparator(SwingConstants.VERTICAL);
		// At most 4 pixels wide, at full height.
		s.setMaximumSize(new Dimension(4, Short.MAX_VALUE));
		add(s);
	}

	protected void paintComponent(Graphics g) {
		if (!paintingGradient) {
			// Without the gradient, the panel's normal painting draws the background colour.
			super.paintComponent(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		// White at the top blends to a fixed light colour at the bottom, across the panel's
		// current height.
		g2.setPaint(new GradientPaint(0, 0, Color.white, 0, getHeight(), new Color(0xc9d8ee)));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}
