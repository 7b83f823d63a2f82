/*
 * Swing panel that paints a sunken rounded box. paintComponent fills the rounded shape with the
 * background and clips to it. paintStrokes then draws dark outlines shifted along shadowAngle and
 * light ones shifted the other way, and a border goes on top. Each setter stores its value and
 * repaints.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * A panel painted as a sunken, rounded area: its background, an inner shadow along the edge the
 * shadow angle points away from, a highlight along the opposite edge and a border.
 */
public class DecoratedPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults: the shadow falls down (PI/2) and both effects start at alpha 0.1 over two strokes.
	 */
	private float shadowAngle = (float) (Math.PI / 2), shadowMaxBlend = .1f, highlightMaxBlend = .1f;
	private int shadowStrokeCount = 2, highlightStrokeCount = 2, cornerSize = 4;
	private Paint borderPaint = Color.gray;

	public DecoratedPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		setOpaque(false);
	}

	/** @return the mix of two colors: see {@link MiscAWT#blendColors(Color, Color, float)}. */
	public static Color blendColors(Color c1, Color c2, float fraction) {
		return MiscAWT.blendColors(c1, c2, fraction);
	}

	/** @param angle the direction (in radians, 0 pointing right, PI/2 down) the shadow falls in. */
	public void setShadowAngle(float angle) {
		shadowAngle = angle;
		repaint();
	}

	/** @param f how dark the shadow's outer stroke is, from 0 to 1. */
	public void setShadowMaxBlend(float f) {
		shadowMaxBlend = f;
		repaint();
	}

	/** @param f how light the highlight's outer stroke is, from 0 to 1. */
	public void setHighlightMaxBlend(float f) {
		highlightMaxBlend = f;
		repaint();
	}

	public void setShadowStrokeCount(int n) {
		shadowStrokeCount = n;
		repaint();
	}

	public void setHighlightStrokeCount(int n) {
		highlightStrokeCount = n;
		repaint();
	}

	/** @param size the diameter of the rounded corners. */
	public void setCornerSize(int size) {
		cornerSize = size;
		repaint();
	}

	public void setBorderPaint(Paint p) {
		borderPaint = p;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// Works on a copy, so the hint and clip changes do not reach child painting; the copy is
		// disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// One less than the size, so the right and bottom lines of the border stay inside the
		// component.
		Shape shape = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, cornerSize, cornerSize);
		g.setColor(getBackground());
		g.fill(shape);
		// The clip keeps only the outline edges that shifting moves inwards; the edges moved
		// outwards are cut off.
		g.clip(shape);
		g.setStroke(new BasicStroke(1));
		paintStrokes(g, shape, shadowStrokeCount, shadowMaxBlend, 0, 1);
		// The highlight is white and shifted against the angle: with PI/2 the shadow lines the top
		// and the highlight the bottom.
		paintStrokes(g, shape, highlightStrokeCount, highlightMaxBlend, 255, -1);
		g.setPaint(borderPaint);
		g.draw(shape);
		g.dispose();
	}

	/** Draws the outline moved inwards stroke by stroke, fading out; the clip keeps one side. */
	private void paintStrokes(Graphics2D g, Shape shape, int count, float maxBlend, int gray, int direction) {
		double dx = Math.cos(shadowAngle) * direction, dy = Math.sin(shadowAngle) * direction;
		for (int i = 0; i < count; i++) {
			// Alpha fades from the outer stroke inwards; for count 2 and maxBlend 0.1: i = 0 gives
			// round(25.5) = 26 and i = 1 gives round(12.75) = 13.
			int alpha = Math.round(255 * maxBlend * (count - i) / count);
			// Clamped to 0..255, because Color rejects components out of range when maxBlend is
			// above 1 or below 0.
			g.setColor(new Color(gray, gray, gray, Math.max(0, Math.min(255, alpha))));
			Graphics2D g2 = (Graphics2D) g.create();
			// Shifted by i + 1, so the first stroke sits one pixel in from the border.
			g2.translate(dx * (i + 1), dy * (i + 1));
			g2.draw(shape);
			g2.dispose();
		}
	}
}
