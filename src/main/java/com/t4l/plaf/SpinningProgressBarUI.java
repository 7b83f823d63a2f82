/*
 * Keeps each bar's step, timer and hierarchy listener in client properties, so that uninstallUI
 * can find and release them. A Swing Timer advances the step and repaints, while the hierarchy
 * listener starts the timer when the bar comes on screen and stops it when the bar leaves. paint
 * draws twelve spokes around the centre, fading each one by how far it lies behind the current
 * step; the bar's value is never read.
 */
package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ProgressBarUI;

/**
 * Paints a progress bar as a small wheel of spokes that turns while the bar is showing, the way
 * busy indicators of many platforms look. It shows that work is going on, not how much is done.
 */
public class SpinningProgressBarUI extends ProgressBarUI {

	/** The number of spokes of the wheel. */
	private static final int SPOKES = 12;

	/** The time between two steps of the wheel, in milliseconds. */
	private static final int STEP_DELAY = 80;

	/** The client property that holds the step the wheel of a bar is at. */
	private static final String STEP_KEY = SpinningProgressBarUI.class.getName() + ".step";

	/** The client property that holds the timer of a bar. */
	private static final String TIMER_KEY = SpinningProgressBarUI.class.getName() + ".timer";

	/** The client property that holds the hierarchy listener of a bar. */
	private static final String LISTENER_KEY = SpinningProgressBarUI.class.getName() + ".listener";

	/**
	 * Creates an indeterminate 16x16 progress bar that uses this UI.
	 */
	public static JProgressBar create() {
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		bar.setUI(new SpinningProgressBarUI());
		// Non-opaque and without a border, so only the wheel is drawn over the parent's
		// background.
		bar.setOpaque(false);
		bar.setBorderPainted(false);
		return bar;
	}

	public static ComponentUI createUI(JComponent c) {
		return new SpinningProgressBarUI();
	}

	@Override
	public void installUI(JComponent c) {
		final JProgressBar bar = (JProgressBar) c;
		bar.setOpaque(false);
		final Timer timer = new Timer(STEP_DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Integer step = (Integer) bar.getClientProperty(STEP_KEY);
				// The step counts 1, 2, ..., 11, 0 and starts at 1 when no step is stored yet.
				int next = step == null ? 1 : (step.intValue() + 1) % SPOKES;
				bar.putClientProperty(STEP_KEY, Integer.valueOf(next));
				bar.repaint();
			}
		});
		// the wheel only turns while the bar is on the screen
		HierarchyListener listener = new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				updateTimer(bar, timer);
			}
		};
		// Stored on the bar rather than in fields, so the state belongs to this bar and
		// uninstallUI can find it.
		bar.putClientProperty(TIMER_KEY, timer);
		bar.putClientProperty(LISTENER_KEY, listener);
		bar.addHierarchyListener(listener);
		// Called once now, because a bar that is already showing fires no hierarchy change.
		updateTimer(bar, timer);
	}

	@Override
	public void uninstallUI(JComponent c) {
		Timer timer = (Timer) c.getClientProperty(TIMER_KEY);
		if (timer != null)
			timer.stop();
		HierarchyListener listener = (HierarchyListener) c.getClientProperty(LISTENER_KEY);
		if (listener != null)
			c.removeHierarchyListener(listener);
		// Clearing the properties means a later installUI starts again from step 0 with a new
		// timer.
		c.putClientProperty(TIMER_KEY, null);
		c.putClientProperty(LISTENER_KEY, null);
		c.putClientProperty(STEP_KEY, null);
	}

	private static void updateTimer(JProgressBar bar, Timer timer) {
		if (bar.isShowing()) {
			if (!timer.isRunning())
				timer.start();
		} else {
			timer.stop();
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		Insets i = c.getInsets();
		// The wheel is 16 pixels square plus the border's insets, and the minimum size is the
		// same.
		return new Dimension(16 + i.left + i.right, 16 + i.top + i.bottom);
	}

	@Override
	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	@Override
	public void paint(Graphics g0, JComponent c) {
		Insets i = c.getInsets();
		int w = c.getWidth() - i.left - i.right;
		int h = c.getHeight() - i.top - i.bottom;
		// The wheel fits the smaller inner side, and a bar with no inner area paints nothing.
		int size = Math.min(w, h);
		if (size <= 0)
			return;
		Integer stepValue = (Integer) c.getClientProperty(STEP_KEY);
		int step = stepValue == null ? 0 : stepValue.intValue();
		Color color = c.getForeground() == null ? Color.darkGray : c.getForeground();

		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(i.left + w / 2.0, i.top + h / 2.0);
		float radius = size / 2f;
		// The stroke width is a ninth of the wheel, but at least 1.5, so a 16-pixel wheel gets
		// about 1.78.
		g.setStroke(new BasicStroke(Math.max(1.5f, size / 9f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int k = 0; k < SPOKES; k++) {
			// the spoke at the current step is darkest; the ones behind it fade out
			int age = (step - k + SPOKES) % SPOKES;
			int alpha = 255 - age * 200 / SPOKES;
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
			// Spokes are 30 degrees apart, starting at the right. Because y points down,
			// increasing k goes clockwise, so the dark spoke turns clockwise.
			double angle = 2 * Math.PI * k / SPOKES;
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			// Each spoke runs from 45 to 85 percent of the radius, which is 3.6 to 6.8 pixels for
			// a 16-pixel wheel.
			g.draw(new Line2D.Double(cos * radius * 0.45, sin * radius * 0.45, cos * radius * 0.85, sin * radius * 0.85));
		}
		g.dispose();
	}
}
