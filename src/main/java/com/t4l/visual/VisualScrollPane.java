/*
 * Shows one member through a fixed window: the viewport is the pane's bounds, and the content is
 * clipped to it and shifted up by the scroll value when painted.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A member that shows part of another member (its only child, usually a long text box): the part
 * inside its viewport, scrolled down by its scroll offset.
 */
public class VisualScrollPane extends AbstractVisualGroup {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "scrollpane";
	public static final String VIEWPORT_KEY = "viewport";
	public static final String SCROLL_KEY = "scroll";

	/** Shows the part of a member inside a viewport (in the pane's space). */
	public VisualScrollPane(VisualMember content, Rectangle2D viewport) {
		add(content);
		setBounds(viewport);
	}

	public VisualScrollPane(VisualScrollPane other) {
		assignMember(other, false);
	}

	public DocumentNode cloneNode() {
		return new VisualScrollPane(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	/** The viewport. */
	public Rectangle2D getBounds() {
		// The viewport is kept under its own key instead of the bounds key, so getBounds and
		// setBounds are both overridden to use it.
		Rectangle2D r = (Rectangle2D) getValue(VIEWPORT_KEY);
		return r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
	}

	public void setBounds(Rectangle2D r) {
		setValue(VIEWPORT_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
	}

	/** How far the content is scrolled up, in pixels. */
	public double getScroll() {
		Number n = (Number) getValue(SCROLL_KEY);
		// With no scroll value the content is shown from its top.
		return n == null ? 0 : n.doubleValue();
	}

	public Shape getUntransformedOutline(boolean includeEffects) {
		return getBounds();
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		Graphics2D g2 = (Graphics2D) g.create();
		// The clip is set before the shift so the window stays put while the content moves: with a
		// scroll of 40, content at y 40 is drawn at y 0.
		g2.clip(getBounds());
		g2.translate(0, -getScroll());
		super.paintMember(g2, tick, preview);
		g2.dispose();
	}
}
