/*
 * Base for overlays that a VisualCanvasPanel draws over its components and that take mouse events
 * on them. It only holds the panel and the document editor; hit testing, painting and event
 * handling are left to subclasses.
 */
package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Controls that a {@link VisualCanvasPanel} draws over the components it shows and that take the
 * mouse events on them (for example the play/pause controls of animations).
 */
public abstract class VisualComponentControls {
	protected final VisualCanvasPanel vcp;
	protected final DocumentEditor docEditor;

	/**
	 * Neither argument is checked for null; both are kept in final fields for subclasses.
	 */
	public VisualComponentControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	/** Whether the controls of a component lie at a point of the canvas. */
	public abstract boolean contains(VisualComponent c, Point2D p);

	/** Tells the controls that another handler consumed an event. */
	public abstract void eventWasConsumed(AWTEvent e);

	/**
	 * Paints the controls of a component.
	 *
	 * @return whether anything was painted
	 */
	public abstract boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/**
	 * Handles an event on a member at a point of the canvas.
	 *
	 * @return whether the event was consumed
	 */
	public abstract boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform);
}
