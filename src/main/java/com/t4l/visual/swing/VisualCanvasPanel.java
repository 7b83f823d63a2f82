package com.t4l.visual.swing;

import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Shows a canvas, scaled to fit the panel and centered in it.
 */
public class VisualCanvasPanel extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	/** Playing the canvas: animated members run and take clicks on their controls. */
	public static final WorkspaceMode PLAYBACK_MODE = new WorkspaceMode("playback");

	private VisualCanvas canvas;

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public void setCanvas(VisualCanvas canvas) {
		VisualCanvas old = this.canvas;
		this.canvas = canvas;
		firePropertyChange("canvas", old, canvas);
		repaint();
	}

	/** The transform from the canvas to this panel. */
	public AffineTransform getScreenTransform() {
		if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0)
			return new AffineTransform();
		double scale = Math.min(getWidth() / (double) canvas.getWidth(), getHeight() / (double) canvas.getHeight());
		AffineTransform t = AffineTransform.getTranslateInstance((getWidth() - canvas.getWidth() * scale) / 2,
				(getHeight() - canvas.getHeight() * scale) / 2);
		t.scale(scale, scale);
		return t;
	}

	/** A point of the canvas, in this panel. */
	public Point2D transformToScreen(Point2D p) {
		return getScreenTransform().transform(p, null);
	}

	/** The bounding box in this panel of a rectangle of the canvas. */
	public Rectangle2D transformToScreen(Rectangle2D r) {
		return getScreenTransform().createTransformedShape(r).getBounds2D();
	}

	protected void paintComponent(Graphics g) {
		if (canvas == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.transform(getScreenTransform());
		canvas.paint(VisualCanvas.DEFAULT_TICK, g2, true);
		g2.dispose();
	}
}
