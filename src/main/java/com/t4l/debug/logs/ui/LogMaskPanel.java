/*
 * Draws a LogMask as a horizontal strip: the value span from min to max is stretched over the
 * panel's width, and each of the mask's ranges is filled in blue over a light gray background. It
 * repaints whenever the mask reports a change. While the mouse moves, a tooltip shows the value
 * under the pointer.
 */
package com.t4l.debug.logs.ui;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.debug.logs.LogMask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogMaskPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	LogMask mask;
	long min, max;

	public LogMaskPanel(LogMask mask, long min, long max) {
		this.mask = mask;
		this.min = min;
		this.max = max;
		mask.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				repaint();
			}

		});
		setPreferredSize(new Dimension(800, 20));
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// The inverse transform turns the mouse pixel back into a value on the min..max
				// scale; the int cast drops the fraction.
				AffineTransform transform = LogMaskPanel.this.getTransform(true);
				Point2D p = new Point2D.Double(e.getX(), e.getY());
				transform.transform(p, p);
				setToolTipText((int)p.getX() + "");
			}
		});
	}

	/**
	 * Both directions pair the panel rectangle (0, 0, width, height) with a rectangle running from
	 * min to max across and the same height, so only x is rescaled; for min 1000, max 2000 and
	 * width 800 the value rectangle is 1000 wide and the pixel rectangle 800.
	 */
	protected AffineTransform getTransform(boolean inverse) {
		if (inverse) {
			return AffineTransformUtils.createTransform(new Rectangle2D.Double(0, 0, getWidth(), getHeight()), new Rectangle2D.Double(this.min, 0, this.max - this.min, getHeight()));
		} else {
			return AffineTransformUtils.createTransform(new Rectangle2D.Double(this.min, 0, this.max - this.min, getHeight()), new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
		}
	}

	@Override
	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		// Paints on a copy of the graphics so that the transform and the hint do not carry over
		// into later painting; the copy is disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		AffineTransform at = getTransform(false);
		g.setColor(Color.lightGray);
		// The background is filled before the transform is applied, so it is measured in pixels.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.transform(at);
		long[][] matrix = this.mask.getRanges();
		// Height stays getHeight because y is not rescaled; only x and width change per range.
		Rectangle2D.Double r = new Rectangle2D.Double(0, 0, 1, getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 100, 200));
		for (int a = 0; a < matrix.length; a++) {
			long[] range = matrix[a];
			// Each row of getRanges is read as start and end, and the bar runs from range[0] to
			// range[1] in value units.
			r.x = range[0];
			r.width = range[1]  - range[0];
			g.fill(r);
		}
		g.dispose();
	}

}
