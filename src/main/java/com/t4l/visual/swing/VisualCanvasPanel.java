/*
 * Paints a canvas at the preview's zoom, inside a white page on a grey background, and handles the
 * mouse in two layers. First the marquee listener picks members with a dragged rectangle; then
 * every mouse event goes to the animation controls of the topmost member under the pointer.
 * Painting and hit-testing both use getScreenTransform, which maps canvas coordinates onto the
 * zoomed rectangle. The controls are built lazily for the editor of the window that holds the
 * panel.
 */
package com.t4l.visual.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualFrameBasedAnimationMember;
import com.t4l.visual.controls.VisualAnimationControls;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Shows a canvas with the zoom or scale of a {@link ScrollablePreview}, centered, on the panel's
 * background. Panels made while {@link #ADD_MARQUEE_LISTENER} is true select the members a
 * dragged rectangle touches, in the selection model they are given. Animations that are not
 * frame-based repaint this panel and give their control hotspots in its pixels; their controls
 * (see {@link VisualAnimationControls}) paint over them and take the mouse events on them.
 */
public class VisualCanvasPanel extends ScrollablePreview implements Repaintable {
	private static final long serialVersionUID = 1L;

	/** Playing the canvas: animated members run and take clicks on their controls. */
	public static final WorkspaceMode PLAYBACK_MODE = new WorkspaceMode("playback");
	/** Cropping the selected member. */
	public static final WorkspaceMode CROPPING_MODE = new WorkspaceMode("cropping");
	/** Drawing a freehand line. */
	public static final WorkspaceMode FREEHAND_MODE = new WorkspaceMode("freehand");
	/** Drawing a polygon, point by point. */
	public static final WorkspaceMode POLYGON_MODE = new WorkspaceMode("polygon");
	/** Drawing a shape by dragging. */
	public static final WorkspaceMode SHAPE_MODE = new WorkspaceMode("shape");

	/** Paints over the canvas, in the canvas's coordinates (guides, a grid, a line being drawn). */
	public interface Overlay {
		void paint(Graphics2D g, VisualCanvasPanel panel);
	}

	/** Whether panels made from now on select members with a dragged rectangle. */
	public static boolean ADD_MARQUEE_LISTENER = true;

	private VisualCanvas canvas;
	private SelectionModel selectionModel;
	private Rectangle marquee;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	/** The tick the canvas is painted at. */
	protected float tick = VisualComponent.DEFAULT_TICK;
	private VisualAnimationControls controls;
	private DocumentEditor controlsEditor;

	public VisualCanvasPanel() {
		setBackground(Color.gray);
		setOpaque(true);
		// Makes processMouseEvent and processMouseMotionEvent receive mouse events even without
		// listeners, so the controls get them when the marquee is turned off.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		if (ADD_MARQUEE_LISTENER) {
			MouseInputAdapter l = new MouseInputAdapter() {
				Point2D start;

				public void mousePressed(MouseEvent e) {
					start = e.getPoint();
				}

				public void mouseDragged(MouseEvent e) {
					// In the cropping and drawing modes a drag draws no marquee.
					if (start == null || getMode() != DEFAULT_MODE)
						return;
					// The rectangle is rebuilt on each drag from the current point and the press
					// point, so dragging up or left still gives a positive width and height.
					marquee = new Rectangle(e.getPoint());
					marquee.add(start);
					repaint();
				}

				public void mouseReleased(MouseEvent e) {
					// A click without a drag leaves the marquee null and keeps the selection. A
					// marquee that touches nothing sets the selection to an empty array.
					if (marquee != null && selectionModel != null && canvas != null)
						selectionModel.setSelection(getMembers(marquee));
					marquee = null;
					start = null;
					repaint();
				}
			};
			addMouseListener(l);
			addMouseMotionListener(l);
		}
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/** The controls of animations, for the document of the window this panel is in. */
	private VisualAnimationControls getControls() {
		Window w = SwingUtilities.getWindowAncestor(this);
		DocumentEditor editor = w instanceof ApplicationFrame ? ((ApplicationFrame<?>) w).getDocumentEditor() : null;
		// The controls are rebuilt on first use and whenever the window's editor changes, for
		// example when the panel moves to another window. The editor is null outside an
		// ApplicationFrame.
		if (controls == null || editor != controlsEditor) {
			controls = new VisualAnimationControls(this, editor);
			controlsEditor = editor;
		}
		return controls;
	}

	/** Whether a node is an animation whose controls this panel shows: one that is not frame-based. */
	private static boolean hasControls(DocumentNode n) {
		return n instanceof VisualAnimationMember && !(n instanceof VisualFrameBasedAnimationMember);
	}

	protected void processMouseEvent(MouseEvent e) {
		// Listeners run first, so handToControls can tell the controls whether the marquee or
		// another listener already consumed the event.
		super.processMouseEvent(e);
		handToControls(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		handToControls(e);
	}

	/**
	 * Hands a mouse event on an animation (the topmost member under the pointer) to the controls,
	 * which may consume it, or tells them that a listener consumed it.
	 */
	private void handToControls(MouseEvent e) {
		try {
			AffineTransform toScreen = getScreenTransform(), toCanvas = toScreen.createInverse();
			Point2D p = toCanvas.transform(e.getPoint(), null);
			DocumentNode[] members = canvas == null ? new DocumentNode[0] : canvas.getChildArray();
			// Walks from the last child down and stops at the first member under the pointer. A
			// member without controls that lies over an animation therefore keeps the event from
			// it.
			for (int i = members.length - 1; i >= 0; i--) {
				DocumentNode n = members[i];
				if (!(n instanceof VisualMember) || !((VisualMember) n).contains(p))
					continue;
				// A consumed event is only reported to the controls. An unconsumed one is offered
				// to them, and it is consumed if they take it.
				if (hasControls(n) && e.isConsumed())
					getControls().eventWasConsumed(e);
				else if (hasControls(n) && getControls().processEvent(e, (VisualMember) n, p, toScreen, toCanvas))
					e.consume();
				return;
			}
		} catch (NoninvertibleTransformException ex) {
			// nothing shown
		}
	}

	public void setCanvas(VisualCanvas canvas) {
		VisualCanvas old = this.canvas;
		this.canvas = canvas;
		firePropertyChange("canvas", old, canvas);
		revalidate();
		repaint();
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	/** The model the marquee selects in; may be null. */
	public void setSelectionModel(SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	protected Dimension getContentSize() {
		return canvas == null ? null : new Dimension(canvas.getWidth(), canvas.getHeight());
	}

	/** The members of the canvas whose bounds touch a rectangle of this panel. */
	private DocumentNode[] getMembers(Rectangle r) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		try {
			// The marquee is in panel pixels. Its corners are mapped to the canvas, and any member
			// whose bounds intersect their bounding box counts as touched.
			Rectangle2D area = getScreenTransform().createInverse().createTransformedShape(r).getBounds2D();
			for (int i = 0; i < canvas.getChildCount(); i++) {
				DocumentNode n = canvas.getChildAt(i);
				if (n instanceof VisualMember && ((VisualMember) n).getBounds(true, false).intersects(area))
					list.add(n);
			}
		} catch (NoninvertibleTransformException e) {
			// nothing shown, nothing selected
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The transform from the canvas to this panel. */
	public AffineTransform getScreenTransform() {
		// Example: an 800 by 600 canvas shown in the rectangle (50, 20, 400, 300) gives a
		// translation by (50, 20) and a scale of 0.5, so the canvas point (100, 100) lands at
		// (100, 70).
		Rectangle r = getBoundsIncludingZoomAndScale();
		if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0)
			return new AffineTransform();
		AffineTransform t = AffineTransform.getTranslateInstance(r.x, r.y);
		// If the zoomed rectangle has zero width or height, the scale is 0 and the transform has
		// no inverse. Callers catch NoninvertibleTransformException and then do nothing.
		t.scale(r.width / (double) canvas.getWidth(), r.height / (double) canvas.getHeight());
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
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (canvas == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle r = getBoundsIncludingZoomAndScale();
		// The clip keeps members inside the page. It is set in panel pixels, before the canvas
		// transform is added.
		g2.clip(r);
		g2.setColor(Color.white);
		g2.fill(r);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.transform(getScreenTransform());
		DocumentNode[] members = canvas.getChildArray();
		// Each animation with controls is pointed at this panel before painting, so its repaints
		// come here.
		for (DocumentNode n : members)
			if (hasControls(n))
				((VisualAnimationMember) n).setRepaintable(this);
		canvas.paint(tick, g2, true);
		try {
			AffineTransform toScreen = getScreenTransform(), toCanvas = toScreen.createInverse();
			// Controls are painted after the whole canvas, so they lie over every member.
			for (DocumentNode n : members)
				if (hasControls(n))
					getControls().paint(g2, (VisualMember) n, toScreen, toCanvas);
		} catch (NoninvertibleTransformException e) {
			// nothing shown
		}
		// Overlays are painted last, in canvas coordinates and in the order they were added, so
		// they cover both members and controls.
		for (Overlay o : overlays)
			o.paint(g2, this);
		g2.dispose();
		// Drawn with the original graphics because the marquee is in panel pixels and must skip
		// the canvas transform and the clip.
		if (marquee != null)
			MiscAWT.paintFocus(g, marquee);
	}
}
