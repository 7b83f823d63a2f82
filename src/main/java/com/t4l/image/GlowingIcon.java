/*
 * Renders any Icon into an ARGB image and precomputes a brightened copy. While pulsing, it draws
 * that copy over the image with an alpha that cycles every PERIOD milliseconds. An icon can't
 * repaint itself, so paintIcon records each component it is painted in, and a Swing Timer repaints
 * all of them every 50 ms. setPulsing creates or discards that timer, and isPulsing simply reports
 * whether one exists.
 */
package com.t4l.image;

import com.t4l.i18n.LocalizedImageIcon;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * An icon that can pulse: while pulsing, a brightened copy of its image fades in and out over it
 * (once every 1.5 seconds), and the components it was painted in are repainted to show it.
 */
public class GlowingIcon extends LocalizedImageIcon {
	private static final long serialVersionUID = 1L;

	private static final long PERIOD = 1500;

	private final BufferedImage glow;
	/**
	 * Weak keys let painted components be garbage collected without being removed by hand; a paint
	 * with a null component is not recorded.
	 */
	private final Map<Component, Boolean> painted = new WeakHashMap<Component, Boolean>();
	private transient Timer timer;

	/** @param icon the icon to show (its description is kept). */
	public GlowingIcon(Icon icon) {
		super(toImage(icon));
		if (icon instanceof ImageIcon)
			setDescription(((ImageIcon) icon).getDescription());
		BufferedImage image = (BufferedImage) getImage();
		// Scales red and green by 1.6 then adds 60, scales blue by 1.2 then adds 20, clips to 255
		// and leaves alpha unchanged; a pixel of 100,100,100 becomes 220,220,140.
		glow = new RescaleOp(new float[] { 1.6f, 1.6f, 1.2f, 1f }, new float[] { 60, 60, 20, 0 }, null).filter(image, null);
	}

	private static BufferedImage toImage(Icon icon) {
		// At least 1x1, because BufferedImage rejects a zero size from an empty icon.
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	/** Starts or stops the pulsing. */
	public synchronized void setPulsing(boolean pulsing) {
		if (pulsing == isPulsing())
			return;
		if (pulsing) {
			timer = new Timer(50, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					repaintComponents();
				}
			});
			timer.start();
		} else {
			timer.stop();
			timer = null;
			// A last repaint removes the glow, since paintIcon draws it only while the timer
			// exists.
			repaintComponents();
		}
	}

	public synchronized boolean isPulsing() {
		return timer != null;
	}

	private synchronized void repaintComponents() {
		for (Component c : painted.keySet().toArray(new Component[0]))
			c.repaint();
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		if (c != null)
			painted.put(c, Boolean.TRUE);
		g.drawImage(getImage(), x, y, null);
		if (isPulsing()) {
			double phase = (System.currentTimeMillis() % PERIOD) * 2 * Math.PI / PERIOD;
			// A copy of the Graphics keeps the composite change from reaching the caller's
			// Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			// Alpha is 0 at the start of each period, 1 at 750 ms and back to 0 at 1500 ms, which
			// gives a smooth fade in and out.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (0.5 - 0.5 * Math.cos(phase))));
			g2.drawImage(glow, x, y, null);
			g2.dispose();
		}
	}
}
