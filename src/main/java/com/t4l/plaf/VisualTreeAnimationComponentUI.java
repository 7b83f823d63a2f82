/*
 * Cell rectangles are kept in identity maps that are filled lazily. Anything that changes the
 * layout calls relayout, which only marks it dirty; the next getBounds, getPreferredSize or paint
 * then runs layoutIfDirty, which has the subclass place every cell through setBounds. A cell whose
 * rectangle changed slides from its old place over 200 ms, driven by a repaint timer. Dragging
 * keeps a target edge, the dragged nodes and a reorder plan, which the subclass lays out as a
 * preview; releasing hands the plan to the document's action manager.
 */
package com.t4l.plaf;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.BasicAnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.PlanException;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a {@link VisualTreeAnimationComponent}: a header (optional), the visual track of
 * canvases and scenes, the audio tracks under it, and the playhead. Subclasses decide how time
 * maps to x and how the cells of the visual track look; this class lays them out again when the
 * document changes, paints the audio and the playhead, and handles the mouse: clicking selects,
 * clicking the header or empty space moves the playhead, dragging selected canvases or scenes
 * shows where they would go and drops them there (through the animation rules' reorder plan),
 * and the popup trigger shows the contextual menu.
 */
public abstract class VisualTreeAnimationComponentUI extends ComponentUI {

	/** A side of a cell of the visual track, where dragged nodes would go. */
	public static class Edge {
		public final DocumentNode node;
		private final boolean left;

		public Edge(DocumentNode node, boolean left) {
			this.node = node;
			this.left = left;
		}

		public boolean isLeft() {
			return left;
		}

		public boolean isRight() {
			return !left;
		}

		/**
		 * Nodes are compared by identity, so two equal but distinct nodes give different edges.
		 */
		public boolean equals(Object obj) {
			return obj instanceof Edge && ((Edge) obj).node == node && ((Edge) obj).left == left;
		}

		public int hashCode() {
			// The identity hash doubled plus the side bit, which matches the identity comparison
			// in equals.
			return System.identityHashCode(node) * 2 + (left ? 1 : 0);
		}
	}

	/**
	 * Length of a moved cell's slide; both the timer and the interpolation use it.
	 */
	private static final long ANIMATION_MILLIS = 200;
	private static final Color AUDIO_FILL = new Color(0xc8e6b4);
	private static final Color AUDIO_BORDER = new Color(0x5a8c46);
	private static final Color PLAYHEAD = new Color(0xd02020);

	protected VisualTreeAnimationComponent comp;
	protected final ApplicationFrame<?>.DocumentManager documentManager;
	/** Drawn over the first canvas of a scene. */
	protected BufferedImage sceneOverlay = Tech4Learning.getImage("plaf/resources/sceneOverlay.png");
	protected Font trackNameFont = new Font("Dialog", Font.BOLD, 10);
	/** Whether the cells must be laid out again before painting. */
	protected boolean buttonsDirty = true;

	private boolean headerVisible = true;
	/**
	 * Identity maps, so nodes are matched by reference rather than by equals.
	 */
	private Map<DocumentNode, Rectangle> bounds = new IdentityHashMap<DocumentNode, Rectangle>();
	/**
	 * The rectangles from the layout before, which setBounds compares against to find cells that
	 * moved.
	 */
	private Map<DocumentNode, Rectangle> previousBounds = new IdentityHashMap<DocumentNode, Rectangle>();
	/**
	 * Where each sliding cell started; kept across layouts until the slide has ended.
	 */
	private final Map<DocumentNode, Rectangle> startBounds = new IdentityHashMap<DocumentNode, Rectangle>();
	/**
	 * One start time shared by all slides, reset whenever any cell starts to move.
	 */
	private long animationStart;
	/**
	 * Repaints every 30 ms and stops on the first tick after the slide's length has passed, when
	 * cells are already drawn at their targets.
	 */
	private final Timer animationTimer = new Timer(30, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			comp.repaint();
			if (System.currentTimeMillis() - animationStart > ANIMATION_MILLIS)
				animationTimer.stop();
		}
	});

	/**
	 * The plan shown in place of the animation as it is, or null for none.
	 */
	private Plan plan;
	private Edge dragEdge;
	/**
	 * Set by dragTo once a drag moves selected canvases or scenes; while it is non-null,
	 * mouseReleased calls drop.
	 */
	private List<DocumentNode> dragNodes;

	private final PropertyChangeListener componentListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if ("treeAnimation.selectedTime".equals(e.getPropertyName())) {
				// The event values must be Numbers, and a time change repaints only around the
				// playhead, not the whole track.
				repaintThumb(((Number) e.getOldValue()).floatValue(), ((Number) e.getNewValue()).floatValue());
			} else if ("treeAnimation".equals(e.getPropertyName())) {
				// A plan belongs to the animation it was made for, so it is dropped along with
				// that animation.
				plan = null;
				relayout();
			}
		}
	};

	private final MouseInputAdapter mouseListener = new MouseInputAdapter() {
		// Null between a release and the next press.
		Point pressPoint;
		// True when the press started outside every cell, so dragging moves the playhead instead
		// of nodes.
		boolean scrubbing;

		public void mousePressed(MouseEvent e) {
			comp.requestFocusInWindow();
			pressPoint = e.getPoint();
			scrubbing = false;
			DocumentNode node = getNodeAt(e.getPoint());
			SelectionModel sm = comp.getSelectionModel();
			if (node != null && sm != null) {
				// Shift, Control or Meta toggles the node in the selection. A plain click on a
				// node that is already selected keeps the selection, so several nodes can be
				// dragged together.
				if (e.isShiftDown() || e.isControlDown() || e.isMetaDown()) {
					List<DocumentNode> list = new ArrayList<DocumentNode>();
					Collections.addAll(list, sm.getSelection());
					if (!list.remove(node))
						list.add(node);
					sm.setSelection(list.toArray(new DocumentNode[list.size()]));
				} else if (!sm.contains(node)) {
					sm.setSelection(new DocumentNode[] { node });
				}
			} else if (!e.isPopupTrigger()) {
				// Empty space, or a missing selection model, moves the playhead unless the press
				// opens the contextual menu.
				scrubbing = true;
				scrubTo(e.getX());
			}
			// Checked on both press and release, because platforms differ in which of the two is
			// the popup trigger.
			if (e.isPopupTrigger())
				showContextualMenu(e.getPoint());
		}

		public void mouseDragged(MouseEvent e) {
			if (scrubbing) {
				scrubTo(e.getX());
			} else if (pressPoint != null && pressPoint.distance(e.getPoint()) > 5) {
				// A drag starts only beyond 5 pixels: pressing at (10, 10) and moving to (14, 13),
				// exactly 5 pixels away, does nothing yet.
				dragTo(e.getPoint());
			}
		}

		public void mouseReleased(MouseEvent e) {
			// Drops only if a drag of canvases or scenes has begun; drop itself does nothing when
			// no valid edge was found.
			if (dragNodes != null)
				drop();
			pressPoint = null;
			scrubbing = false;
			if (e.isPopupTrigger())
				showContextualMenu(e.getPoint());
		}
	};

	/**
	 * @param comp the component this UI is for.
	 * @param documentManager tells of the actions of the document shown, after which the cells
	 *            are laid out again.
	 */
	public VisualTreeAnimationComponentUI(VisualTreeAnimationComponent comp, ApplicationFrame<?>.DocumentManager documentManager) {
		this.comp = comp;
		this.documentManager = documentManager;
		// Any action on the document can move cells or change durations, so every action lays the
		// cells out again.
		documentManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				relayout();
			}
		});
	}

	public void installUI(JComponent c) {
		// The component passed in replaces the one given to the constructor.
		comp = (VisualTreeAnimationComponent) c;
		comp.setOpaque(true);
		comp.setBackground(new Color(0xe4ecf7));
		comp.addPropertyChangeListener(componentListener);
		comp.addMouseListener(mouseListener);
		comp.addMouseMotionListener(mouseListener);
		// Forces a layout for the newly installed component.
		buttonsDirty = true;
	}

	public void uninstallUI(JComponent c) {
		comp.removePropertyChangeListener(componentListener);
		comp.removeMouseListener(mouseListener);
		comp.removeMouseMotionListener(mouseListener);
		// Stops any slide in progress so the timer no longer repaints the component.
		animationTimer.stop();
	}

	/** Lays the cells out again, resizes the component and repaints it. */
	private void relayout() {
		buttonsDirty = true;
		// revalidate makes Swing call getPreferredSize again, which runs the layout at once.
		comp.revalidate();
		comp.repaint();
	}

	//==================== geometry

	public abstract int getXForTime(double time);

	public abstract double getTimeForX(int x);

	/** The width that shows the whole animation. */
	public abstract int getPreferredWidth();

	public abstract int getVisualTrackHeight();

	/**
	 * Lays out the cells of the visual track ({@link #setBounds(DocumentNode, Rectangle)}) and
	 * works out how time maps to x.
	 *
	 * @param visualDragEdge where dragged nodes would go, or null.
	 * @param visualNodes the nodes dragged, or null.
	 * @param plan the plan shown (its durations are used), or null.
	 */
	protected abstract void updateTimeFunctionAndVisualCellBounds(Edge visualDragEdge, List<DocumentNode> visualNodes,
			Plan plan);

	protected abstract void paintVisualTrack(Graphics2D g);

	protected abstract void showContextualMenu(Point p);

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	public void setHeaderVisible(boolean b) {
		headerVisible = b;
		if (comp != null)
			relayout();
	}

	public int getHeaderHeight() {
		return 16;
	}

	public int getAudioTrackHeight() {
		return 24;
	}

	private int getAudioTop() {
		// Example: with the header shown and a visual track 80 pixels tall, audio starts at y =
		// 96.
		return (isHeaderVisible() ? getHeaderHeight() : 0) + getVisualTrackHeight();
	}

	public Dimension getPreferredSize(JComponent c) {
		// The layout runs first, because it is also where the mapping from time to x is worked
		// out.
		layoutIfDirty();
		int tracks = comp.getAudioTracks().length;
		// Adds 20 pixels of width and one of height: with 2 audio tracks below y = 96, the height
		// is 96 + 48 + 1 = 145.
		return new Dimension(getPreferredWidth() + 20, getAudioTop() + tracks * getAudioTrackHeight() + 1);
	}

	/** The canvases and scenes at the top of the animation's visual track, in order. */
	protected Iterator<DocumentNode> getVisualTrackIterator() {
		VisualTreeAnimation anim = comp.getVisualTreeAnimation();
		// Builds a fresh list on every call. Children other than canvases and scenes are skipped,
		// and with no animation the iteration is empty.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (anim != null)
			for (DocumentNode n : anim.getVisualCanvasGroup().getChildArray())
				if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
					list.add(n);
		return list.iterator();
	}

	/** Places the cell of a node; a cell that moves slides to its new place. */
	protected void setBounds(DocumentNode node, Rectangle r) {
		Rectangle old = previousBounds.get(node);
		// A cell with no earlier rectangle, or one that didn't move, appears in place without
		// sliding.
		if (old != null && !old.equals(r)) {
			// The slide starts from where the cell is drawn right now, so a cell moved again
			// mid-slide carries on from its current spot instead of jumping.
			startBounds.put(node, getBounds(node, true, old));
			animationStart = System.currentTimeMillis();
			if (!animationTimer.isRunning())
				animationTimer.start();
		}
		// A copy, so the caller can reuse its own rectangle.
		bounds.put(node, new Rectangle(r));
	}

	/**
	 * The cell of a node, or null if it has none.
	 *
	 * @param animated true for where the cell is drawn now (while sliding), false for where it
	 *            goes.
	 */
	protected Rectangle getBounds(DocumentNode node, boolean animated) {
		// The layout runs first, so callers never see rectangles from before a change.
		layoutIfDirty();
		Rectangle r = bounds.get(node);
		return r == null ? null : getBounds(node, animated, r);
	}

	private Rectangle getBounds(DocumentNode node, boolean animated, Rectangle target) {
		// The fraction of the slide done: with start x 0 and target x 100, 50 ms in gives f = 0.25
		// and x = 25.
		float f = (System.currentTimeMillis() - animationStart) / (float) ANIMATION_MILLIS;
		Rectangle start = startBounds.get(node);
		// Returns a new rectangle every time, so callers may change it.
		if (!animated || start == null || f >= 1)
			return new Rectangle(target);
		return new Rectangle(start.x + Math.round((target.x - start.x) * f), start.y + Math.round((target.y - start.y) * f),
				start.width + Math.round((target.width - start.width) * f), start.height
						+ Math.round((target.height - start.height) * f));
	}

	private void layoutIfDirty() {
		if (!buttonsDirty)
			return;
		// Cleared before the subclass runs, so getBounds calls made during the layout don't start
		// the layout again.
		buttonsDirty = false;
		previousBounds = bounds;
		bounds = new IdentityHashMap<DocumentNode, Rectangle>();
		// Start rectangles are kept while a slide is still running, so cells that keep moving
		// carry on from their current spots.
		if (System.currentTimeMillis() - animationStart > ANIMATION_MILLIS)
			startBounds.clear();
		// The drag state and plan are passed so the subclass can lay out the preview of a reorder.
		updateTimeFunctionAndVisualCellBounds(dragEdge, dragNodes, plan);
	}

	/** The canvas or scene whose cell holds a point, or null. */
	protected DocumentNode getNodeAt(Point p) {
		// Visual cells are tested at their targets rather than their sliding positions, and the
		// first hit wins.
		for (Iterator<DocumentNode> i = getVisualTrackIterator(); i.hasNext();) {
			DocumentNode n = i.next();
			Rectangle r = getBounds(n, false);
			if (r != null && r.contains(p))
				return n;
		}
		// Audio is tested only after every cell, and an AudioEntry is returned as a node, so
		// clicking a bar selects it the same way as a cell.
		for (Map.Entry<AudioEntry, Rectangle> e : getAudioBounds().entrySet())
			if (e.getValue().contains(p))
				return e.getKey();
		return null;
	}

	/** The rectangles of the audio entries. */
	private Map<AudioEntry, Rectangle> getAudioBounds() {
		Map<AudioEntry, Rectangle> map = new IdentityHashMap<AudioEntry, Rectangle>();
		ListModel[] tracks = comp.getAudioTracks();
		int h = getAudioTrackHeight();
		for (int t = 0; t < tracks.length; t++) {
			for (int i = 0; i < tracks[t].getSize(); i++) {
				// Every element of a track must be an AudioEntry.
				AudioEntry entry = (AudioEntry) tracks[t].getElementAt(i);
				int x1 = getXForTime(entry.getStartTime());
				int x2 = getXForTime(entry.getStartTime() + entry.getDuration());
				// Bars are at least 2 pixels wide and inset 3 pixels at top and bottom: on track
				// 1, with audio at y = 96 and a track height of 24, a bar runs from y = 123 to y =
				// 141.
				map.put(entry, new Rectangle(x1, getAudioTop() + t * h + 3, Math.max(2, x2 - x1), h - 6));
			}
		}
		return map;
	}

	/**
	 * Whether any part of a node's cell (or the cell of the scene it is in) is in view, or the
	 * component is not on screen.
	 */
	protected boolean isShowingNode(DocumentNode node) {
		Rectangle r = null;
		// Walks up the parents until one has a cell, so a member inside a canvas is judged by that
		// canvas's cell.
		for (DocumentNode n = node; n != null && r == null; n = n.getParent())
			r = getBounds(n, true);
		Rectangle visible = comp.getVisibleRect();
		// An empty visible rectangle, as when the component is not on screen, counts as showing.
		return r != null && (visible.isEmpty() || r.intersects(visible));
	}

	/** Whether a node is drawn with the focus ring: whether it is selected. */
	protected boolean isFocused(DocumentNode node) {
		SelectionModel sm = comp.getSelectionModel();
		return sm != null && sm.contains(node);
	}

	/** Whether members of canvases (rather than canvases or scenes) are selected. */
	protected boolean selectionContainsVisual() {
		SelectionModel sm = comp.getSelectionModel();
		return sm != null && sm.getSelection(VisualMember.class).length > 0;
	}

	/** Whether the dragged nodes may go to an edge: not next to themselves. */
	protected boolean isDraggingEdgeSupported(Edge edge) {
		// Dropping beside a node that is itself being dragged is refused.
		return edge != null && dragNodes != null && !dragNodes.contains(edge.node);
	}

	//==================== plans and dragging

	/** Shows the animation as a plan would make it. */
	public void displayPlan(Plan plan) {
		this.plan = plan;
		relayout();
	}

	/** Shows the animation as it is again. */
	public void removePlan() {
		plan = null;
		dragEdge = null;
		dragNodes = null;
		relayout();
	}

	private void scrubTo(int x) {
		// Snaps to a tick first, then clamps the time to the range from 0 to the duration.
		double t = Math.max(0, Math.min(comp.getDuration(), getTimeForX(snap(x))));
		comp.setSelectedTime(t);
	}

	private void dragTo(Point p) {
		SelectionModel sm = comp.getSelectionModel();
		if (sm == null)
			return;
		List<DocumentNode> nodes = new ArrayList<DocumentNode>();
		// Only canvases and scenes are dragged, so a selection of only audio or members starts no
		// drag.
		for (DocumentNode n : sm.getSelection())
			if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
				nodes.add(n);
		if (nodes.isEmpty())
			return;
		dragNodes = nodes;
		Edge edge = null;
		// Only x counts. When cells share an x range the last one wins, and the half of the cell
		// under the pointer picks the side.
		for (Iterator<DocumentNode> i = getVisualTrackIterator(); i.hasNext();) {
			DocumentNode n = i.next();
			Rectangle r = getBounds(n, false);
			if (r != null && p.x >= r.x && p.x < r.x + r.width)
				edge = new Edge(n, p.x < r.getCenterX());
		}
		// With no cell under the pointer, or the same edge as before, the preview is left as it
		// is, so the plan is not rebuilt on every mouse move.
		if (edge == null || edge.equals(dragEdge))
			return;
		// An edge next to a dragged node clears the preview but keeps dragNodes, so the drag goes
		// on.
		if (!isDraggingEdgeSupported(edge)) {
			dragEdge = null;
			plan = null;
			relayout();
			return;
		}
		DocumentNode sibling = edge.node;
		// Inserting at a right edge means inserting before the next sibling, or at the end (null)
		// when the node is the last child.
		if (edge.isRight()) {
			int index = sibling.getParent().indexOf(sibling);
			sibling = index + 1 < sibling.getParent().getChildCount() ? sibling.getParent().getChildAt(index + 1) : null;
		}
		try {
			plan = BasicAnimationRules.getDefault().createReorderPlan(nodes.toArray(new DocumentNode[nodes.size()]),
					new TreePosition(edge.node.getParent(), sibling));
			dragEdge = edge;
		} catch (PlanException e) {
			// A move the rules refuse shows no preview and no marker, and the release then does
			// nothing.
			plan = null;
			dragEdge = null;
		} catch (IllegalArgumentException e) {
			plan = null;
			dragEdge = null;
		}
		relayout();
	}

	/** Carries out the reorder plan shown while dragging, if the animation rules allow it. */
	private void drop() {
		// Read before removePlan clears it; a plan without an edge is not carried out.
		Plan p = dragEdge == null ? null : plan;
		removePlan();
		DocumentEditor editor = documentManager.getDocumentEditor();
		if (p == null || editor == null)
			return;
		// The plan is checked against the current document first. Any problems go to the rules'
		// relayExceptions with the root frame, and nothing changes.
		List<PlanException> problems = p.getValidationExceptions(editor.getRoot().getDocument());
		if (!problems.isEmpty()) {
			BasicAnimationRules.getDefault().relayExceptions(editor.getRootFrame(), problems);
			return;
		}
		ActionManager am = editor.getActionManager();
		try {
			// Performed through the action manager as one PlanAction; a failure is only logged.
			am.perform(new Plan.PlanAction(am.newActionContext(), p));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	//==================== painting

	public void paint(Graphics g0, JComponent c) {
		layoutIfDirty();
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(comp.getBackground());
		// Fills just the clip, or the whole component when there is no clip.
		Rectangle clip = g.getClipBounds() == null ? new Rectangle(comp.getSize()) : g.getClipBounds();
		g.fill(clip);
		if (isHeaderVisible())
			paintHeaderBackground(g);
		if (comp.getVisualTreeAnimation() != null) {
			paintVisualTrack(g);
			paintAudioTracks(g);
		}
		// Painted after the tracks and before the playhead, which comes last so it lies over
		// everything else.
		if (dragEdge != null)
			paintDragEdge(g);
		paintThumb(g);
		g.dispose();
	}

	/** Paints the band of the header. */
	protected void paintHeaderBackground(Graphics2D g) {
		g.setColor(new Color(0xd4e0f0));
		g.fillRect(0, 0, comp.getWidth(), getHeaderHeight());
		g.setColor(new Color(0x8ca4c8));
		g.drawLine(0, getHeaderHeight(), comp.getWidth(), getHeaderHeight());
	}

	/** The x positions of the header's tick marks, which the playhead snaps to. */
	protected Set<Integer> getTickMarks() {
		// Returns none by default, so snap leaves x unchanged; subclasses can return the header's
		// ticks.
		return Collections.emptySet();
	}

	/** Paints the audio entries as bars with their names; selected ones have a focus ring. */
	protected void paintAudioTracks(Graphics2D g) {
		SelectionModel sm = comp.getSelectionModel();
		g = (Graphics2D) g.create();
		g.setFont(trackNameFont);
		for (Map.Entry<AudioEntry, Rectangle> e : getAudioBounds().entrySet()) {
			Rectangle r = e.getValue();
			// The focus ring is painted before the bar, so the bar is drawn over it.
			if (sm != null && sm.contains(e.getKey()))
				MiscAWT.paintFocus(g, r);
			g.setColor(AUDIO_FILL);
			g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
			g.setColor(AUDIO_BORDER);
			g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
			Graphics2D g2 = (Graphics2D) g.create();
			// The name is clipped 3 pixels inside the bar, and a null name shows as "null".
			g2.clipRect(r.x + 3, r.y, r.width - 6, r.height);
			g2.setColor(Color.black);
			g2.drawString(String.valueOf(e.getKey().getName()), r.x + 4, r.y + r.height / 2 + 4);
			g2.dispose();
		}
		g.dispose();
	}

	private void paintDragEdge(Graphics2D g) {
		Rectangle r = getBounds(dragEdge.node, false);
		if (r == null)
			return;
		// A 3-pixel bar centred on the chosen side of the target cell.
		int x = dragEdge.isLeft() ? r.x : r.x + r.width;
		g.setColor(Color.black);
		g.fillRect(x - 1, r.y, 3, r.height);
	}

	/** Paints the playhead: a line across the tracks at the selected time. */
	protected void paintThumb(Graphics2D g) {
		int x = getXForTime(comp.getSelectedTime());
		g.setColor(PLAYHEAD);
		g.fillRect(x - 1, 0, 2, comp.getHeight());
		// A triangle 12 pixels wide and 8 pixels tall marks the playhead in the header.
		if (isHeaderVisible())
			g.fillPolygon(new int[] { x - 6, x + 6, x }, new int[] { 0, 0, 8 }, 3);
	}

	/** Repaints the playhead at its old and new times. */
	protected void repaintThumb(float oldTime, float newTime) {
		int x1 = getXForTime(oldTime);
		int x2 = getXForTime(newTime);
		// A 14-pixel strip covers the triangle from x - 6 to x + 6; for x = 100 the strip runs
		// from 93 to 106.
		comp.repaint(x1 - 7, 0, 14, comp.getHeight());
		comp.repaint(x2 - 7, 0, 14, comp.getHeight());
	}

	/** Paints a transition into an image: its middle, between the canvases around it. */
	protected void loadTransitionThumbnail(TransitionCanvas tc, BufferedImage bi) {
		try {
			// Paints the frame halfway between MIN_TICK and MAX_TICK.
			tc.paint((VisualComponent.MIN_TICK + VisualComponent.MAX_TICK) / 2f, bi, true, true, true);
		} catch (RuntimeException e) {
			// A transition that fails to paint is logged and shown as a plain light gray image.
			ErrorManager.println(e);
			Graphics2D g = bi.createGraphics();
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.dispose();
		}
	}

	/** Formats a time in seconds: "1.5" below a minute, "2:05.5" from a minute on. */
	protected String formatTime(double t) {
		int minutes = (int) (t / 60);
		double seconds = t - 60 * minutes;
		// Locale.US keeps the decimal point a dot whatever the default locale, and "0.##" drops
		// trailing zeros.
		String s = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(seconds);
		if (minutes == 0)
			return s;
		// Seconds under 10 get a leading zero: 125.5 is 2 minutes and 5.5 seconds, shown as
		// "2:05.5", and 60 gives "1:00".
		return minutes + ":" + (seconds < 10 ? "0" : "") + s;
	}

	/** Snaps an x to the nearest tick mark within 3 pixels. */
	private int snap(int x) {
		// Takes the first tick, in the set's order, that lies within 3 pixels: with a tick at 50,
		// x = 52 snaps to 50 and x = 54 stays as it is.
		for (Integer tick : getTickMarks())
			if (Math.abs(tick - x) <= 3)
				return tick;
		return x;
	}
}
