/*
 * Base for a page preview that tracks a working mode and a zoom. The mode and the choice between
 * zoom and fit are plain state that fire property changes. getScale,
 * getBoundsIncludingZoomAndScale and getPreferredSize turn the subclass's content size into a
 * drawn size. Fitting follows the panel's current size, whereas a fixed zoom sets the preferred
 * size. The Scrollable methods let a scroll pane stretch the panel when the page fits or is
 * smaller than the view.
 */
package com.t4l.swing;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * A panel previewing a document's page, which works in one of several modes (plain viewing and
 * editing, playback, drawing tools ...). Changing the mode fires the property "mode".
 * <P>The page is either scaled to fit the panel or shown at a zoom (1 is the page's own size),
 * centered; inside a scroll pane a zoomed page larger than the view scrolls. Changing the zoom
 * fires the property "zoom".
 */
public abstract class ScrollablePreview extends JComponent implements Scrollable {
	private static final long serialVersionUID = 1L;

	/** A mode of working in a preview. */
	public static class WorkspaceMode {
		private final String name;

		public WorkspaceMode(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/** Viewing and editing. */
	public static final WorkspaceMode DEFAULT_MODE = new WorkspaceMode("default");

	/** The empty space kept around a zoomed page. */
	protected static final int MARGIN = 10;

	private WorkspaceMode mode = DEFAULT_MODE;
	private float zoom = 1;
	private boolean zoomToFit = true;

	public WorkspaceMode getMode() {
		return mode;
	}

	public void setMode(WorkspaceMode mode) {
		WorkspaceMode old = this.mode;
		this.mode = mode;
		firePropertyChange("mode", old, mode);
	}

	/** The size of the page shown, unscaled; null or empty when there is none. */
	protected abstract Dimension getContentSize();

	public boolean isZoomToFit() {
		return zoomToFit;
	}

	/** Scales the page to fit the panel (true) or shows it at the zoom (false). */
	public void setZoomToFit(boolean b) {
		// Returns early, so nothing repaints or fires without a change. Turning fitting on reports
		// the zoom as the old value and null as the new; turning it off does the reverse.
		if (b == zoomToFit)
			return;
		zoomToFit = b;
		zoomChanged(b ? Float.valueOf(zoom) : null, b ? null : Float.valueOf(zoom));
	}

	/** The zoom used when not fitting the page to the panel. */
	public float getZoom() {
		return zoom;
	}

	/** Shows the page at a zoom (which turns off fitting to the panel). */
	public void setZoom(float zoom) {
		if (zoom <= 0)
			throw new IllegalArgumentException("zoom = " + zoom);
		float old = this.zoom;
		boolean wasFit = zoomToFit;
		this.zoom = zoom;
		zoomToFit = false;
		// An event fires when the zoom number changed or when fitting was on before, because
		// leaving fit mode changes the drawn size even at the same zoom.
		if (old != zoom || wasFit)
			zoomChanged(wasFit ? null : Float.valueOf(old), Float.valueOf(zoom));
	}

	private void zoomChanged(Float oldValue, Float newValue) {
		// revalidate lets an enclosing scroll pane pick up the new preferred size.
		revalidate();
		repaint();
		firePropertyChange("zoom", oldValue, newValue);
	}

	/** The factor the page is drawn at now. */
	public double getScale() {
		Dimension d = getContentSize();
		if (d == null || d.width <= 0 || d.height <= 0)
			return 1;
		if (!zoomToFit)
			return zoom;
		// The fit scale leaves MARGIN on each side and is floored at 0.01, so a panel narrower
		// than two margins still gives a positive scale. For example, an 820x620 panel and a
		// 400x300 page give min(2.0, 2.0) = 2.
		return Math.max(0.01, Math.min((getWidth() - 2.0 * MARGIN) / d.width, (getHeight() - 2.0 * MARGIN) / d.height));
	}

	/** The area of this panel the page is drawn in, with the zoom and scale applied. */
	public Rectangle getBoundsIncludingZoomAndScale() {
		Dimension d = getContentSize();
		if (d == null)
			return new Rectangle(getWidth() / 2, getHeight() / 2, 0, 0);
		double scale = getScale();
		int w = (int) Math.round(d.width * scale);
		int h = (int) Math.round(d.height * scale);
		// Centring uses the whole panel, so in fit mode the margins come out equal on the tighter
		// side.
		return new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Dimension d = getContentSize();
		if (d == null)
			return new Dimension(2 * MARGIN, 2 * MARGIN);
		// Fit mode prefers the page's own size, because the fit scale depends on the final panel
		// size.
		double scale = zoomToFit ? 1 : zoom;
		return new Dimension((int) Math.round(d.width * scale) + 2 * MARGIN, (int) Math.round(d.height * scale) + 2 * MARGIN);
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 10;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 100;
	}

	/** Fitting the page, or when the page is smaller than the view, the panel fills the view. */
	public boolean getScrollableTracksViewportWidth() {
		Container p = getParent();
		// When this returns false, the panel keeps its preferred width and the viewport scrolls
		// it.
		return zoomToFit || !(p instanceof JViewport) || p.getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight() {
		Container p = getParent();
		return zoomToFit || !(p instanceof JViewport) || p.getHeight() > getPreferredSize().height;
	}
}
