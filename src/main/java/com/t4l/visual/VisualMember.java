/*
 * Base for everything placed on a canvas, keeping its geometry and look as named values. Bounds
 * describe the member in its own space, the transform maps that space to the canvas, and outlines
 * and bounding boxes are derived from those two. paint prepares a private graphics copy with clip
 * and transform, then hands off to the subclass's paintMember. Copying goes through assignMember,
 * and readTag rebuilds a member and its children from older XML.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A member of a canvas: an image, a shape, a text box, a group... Each member has bounds in its
 * own space and a transform from that space to the canvas, and paints itself within its bounds.
 */
public abstract class VisualMember extends VisualComponent implements HasBounds, CanTransform {
	private static final long serialVersionUID = 1L;

	/**
	 * When true every member accepts other members as children; when false only groups do.
	 */
	public static boolean ALWAYS_ACCEPT_CHILDREN = true;

	public static final String BOUNDS_KEY = "bounds";
	public static final String TRANSFORM_KEY = "transform";
	public static final String VISIBLE_KEY = "visible";
	/** The shape (in the parent's coordinates) this member is clipped to, if any. */
	public static final String CLIPPING_KEY = "clipping";

	public VisualMember() {
	}

	/** Creates a member from the ID and values read from XML. */
	protected VisualMember(DocumentAttributes attr) {
		super(attr);
	}

	//==================== geometry

	/** A copy of the bounds of this member in its own space. */
	public Rectangle2D getBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// A clone is returned so callers can change it without altering the stored bounds; absent
		// bounds give an empty rectangle at the origin.
		return r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
	}

	/**
	 * The bounds of this member.
	 *
	 * @param transformed true for the bounding box on the canvas, false for the bounds in the
	 * member's own space
	 * @param includeEffects whether what is painted around the outline (such as a stroke) counts
	 */
	public Rectangle2D getBounds(boolean transformed, boolean includeEffects) {
		// Untransformed bounds without effects are the stored bounds themselves, so no outline is
		// built.
		if (!transformed && !includeEffects)
			return getBounds();
		Shape outline = transformed ? getOutline(includeEffects) : getUntransformedOutline(includeEffects);
		return outline.getBounds2D();
	}

	public void setBounds(Rectangle2D r) {
		// Float and Double rectangles are cloned as they are; any other Rectangle2D is copied into
		// a Double, so the stored value never is the caller's object.
		Rectangle2D copy = (r instanceof Rectangle2D.Float || r instanceof Rectangle2D.Double) ? (Rectangle2D) r.clone()
				: new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, copy);
	}

	/** The width of the bounds, rounded. */
	public int getWidth() {
		// Math.round rounds halves up, so a width of 10.5 gives 11.
		return (int) Math.round(getBounds().getWidth());
	}

	/** The height of the bounds, rounded. */
	public int getHeight() {
		return (int) Math.round(getBounds().getHeight());
	}

	/** A copy of the transform from this member's space to the canvas. */
	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		return t == null ? new AffineTransform() : (AffineTransform) t.clone();
	}

	public void setTransform(AffineTransform t) {
		// The identity is stored as no value, so an untransformed member carries no transform
		// entry; other transforms are copied so later changes by the caller do not reach this
		// member.
		setValue(TRANSFORM_KEY, t == null || t.isIdentity() ? null : new AffineTransform(t));
	}

	/** The transform from the canvas to this member's space (the identity if none exists). */
	public AffineTransform getInverseTransform() {
		try {
			// A singular transform, such as a scale of zero, has no inverse, and the identity is
			// returned instead.
			return getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	/** Applies a further transform, on the canvas side, to this member. */
	public void transform(AffineTransform t) {
		AffineTransform newTransform = getTransform();
		// preConcatenate applies t after the existing transform, in canvas space: with a
		// translation of 10 in x already set and t a scale of 2, the member's origin lands at (20,
		// 0).
		newTransform.preConcatenate(t);
		setTransform(newTransform);
	}

	/**
	 * The outline of this member in its own space: its bounds, unless a subclass has a shape.
	 *
	 * @param includeEffects whether what is painted around the outline (such as a stroke) counts
	 */
	public Shape getUntransformedOutline(boolean includeEffects) {
		return getBounds();
	}

	/** The outline of this member on the canvas. */
	public Shape getOutline(boolean includeEffects) {
		return getTransform().createTransformedShape(getUntransformedOutline(includeEffects));
	}

	/** Whether the point (on the canvas) lies in this member. */
	public boolean contains(Point2D p) {
		// The outline without effects is used, so a point on a stroke beyond the outline does not
		// count.
		return getOutline(false).contains(p);
	}

	/** The bounds on the canvas of a component, without effects such as strokes. */
	public static Rectangle2D getBoundsWithoutEffects(VisualComponent c) {
		if (c instanceof VisualMember)
			return ((VisualMember) c).getBounds(true, false);
		return new Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight());
	}

	//==================== painting

	public boolean isVisible() {
		Boolean b = (Boolean) getValue(VISIBLE_KEY);
		// An absent value counts as visible; only an explicit false hides the member.
		return b == null || b.booleanValue();
	}

	/** The bounding box of this member on the canvas (what {@link MiscAWT#paint} paints). */
	public Rectangle2D getBounds2D() {
		return getBounds(true, true);
	}

	/** Paints this member in its resting state, in full quality. */
	public void paint(Graphics2D g) {
		paint(g, DEFAULT_TICK, false);
	}

	/**
	 * Paints this member in its resting state.
	 *
	 * @param preview true to favour speed over quality
	 */
	public void paint(Graphics2D g, boolean preview) {
		paint(g, DEFAULT_TICK, preview);
	}

	/**
	 * Paints this member, with its transform, as it looks at the given tick.
	 *
	 * @param preview true to favour speed over quality
	 */
	public void paint(Graphics2D g, float tick, boolean preview) {
		if (!isVisible())
			return;
		// Hints, clip and transform go on a copy that is disposed in finally, so the caller's
		// graphics keeps its state even if painting fails.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (preview)
				g2.addRenderingHints(previewHints);
			// The clip is applied before the transform so it is read in the parent's coordinates,
			// as CLIPPING_KEY describes.
			if (getValue(CLIPPING_KEY) != null)
				g2.clip((Shape) getValue(CLIPPING_KEY));
			g2.transform(getTransform());
			paintMember(g2, tick, preview);
		} finally {
			g2.dispose();
		}
	}

	/** Clips this member to a shape in its parent's coordinates; null for none. */
	public void setClipping(Shape clip) {
		// The shape is copied into a path, so later changes to the caller's shape do not move the
		// clip.
		setValue(CLIPPING_KEY, clip == null ? null : new java.awt.geom.Path2D.Double(clip));
	}

	/** Marks what was drawn of this member (and, if recursive, of its members) to be drawn again. */
	public void clearCachedShapes(boolean recursive) {
		getRenderer().invalidate(this, null, false);
		// A non-recursive call walks an empty array; once recursing, every descendant member is
		// cleared.
		for (DocumentNode child : recursive ? getChildArray() : new DocumentNode[0])
			if (child instanceof VisualMember)
				((VisualMember) child).clearCachedShapes(true);
	}

	/** Whether a document saved of this member alone stores a picture of it (see createPreview). */
	public void setSupportsPreview(boolean b) {
		setTransientValue("supports-preview", Boolean.valueOf(b));
	}

	/** A picture of this member fitted in the canvas thumbnail size, if it supports previews. */
	public BufferedImage createPreview() {
		Rectangle2D r = getBounds(true, true);
		// Empty bounds return null before the scale is computed, which would otherwise divide by
		// zero.
		if (!Boolean.TRUE.equals(getTransientValue("supports-preview")) || r.isEmpty())
			return null;
		// The smaller ratio keeps the aspect: bounds of 400 by 100 fitted to a 100 by 100
		// thumbnail give scale 0.25 and an image of 100 by 25 pixels.
		double scale = Math.min(VisualCanvas.THUMBNAIL_SIZE.width / r.getWidth(), VisualCanvas.THUMBNAIL_SIZE.height / r.getHeight());
		BufferedImage bi = new BufferedImage((int) Math.ceil(r.getWidth() * scale), (int) Math.ceil(r.getHeight() * scale),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.scale(scale, scale);
		// The translation comes after the scale, so it is in unscaled canvas units and moves the
		// corner of the bounding box to the image's origin.
		g.translate(-r.getX(), -r.getY());
		paint(g, false);
		g.dispose();
		return bi;
	}

	/** Paints this member in its own space (without its transform). */
	protected abstract void paintMember(Graphics2D g, float tick, boolean preview);

	/** Draws an image stretched over the given rectangle. */
	protected void drawImage(Graphics2D g, BufferedImage image, Rectangle2D r, ImageObserver observer) {
		AffineTransform old = g.getTransform();
		g.translate(r.getX(), r.getY());
		// Maps the image's pixels onto the rectangle: a 50 by 20 image drawn into a 100 by 40
		// rectangle is scaled by 2 each way; the old transform is restored afterwards.
		g.scale(r.getWidth() / image.getWidth(), r.getHeight() / image.getHeight());
		g.drawImage(image, 0, 0, observer);
		g.setTransform(old);
	}

	//==================== tree

	public boolean getAllowsChildren() {
		return ALWAYS_ACCEPT_CHILDREN;
	}

	public boolean canAcceptChild(DocumentNode other) {
		return other instanceof VisualMember && super.canAcceptChild(other);
	}

	//==================== XML

	/**
	 * Reads this member from a tag of the older tree form: its values, then its members from
	 * "child" tags.
	 */
	void readTag(XMLTag tag, Map<String, URL> resources, boolean printErrors, TaskDescription task, ImageFilter filter) {
		// Values are loaded before children are read; tags other than child are ignored, and a
		// child is dropped when it is not a member or this member takes no children.
		loadKeys(tag, resources);
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (!t.getName().equalsIgnoreCase("child"))
				continue;
			DocumentNode child = DocumentNodeFactory.createNode(t, resources, printErrors, task, filter);
			if (child instanceof VisualMember && getAllowsChildren())
				add(child);
		}
	}

	//==================== assigning

	/** The value keys that {@link #assignMember(VisualMember, boolean)} keeps when mastering. */
	protected Set<String> getDoNotMasterProperties() {
		return Collections.singleton(NAME_KEY);
	}

	/**
	 * Makes this member like another one: its values (copies of them) and copies of its children.
	 *
	 * @param master true to take only what a master passes on, keeping the values named by
	 * {@link #getDoNotMasterProperties()}
	 */
	public void assignMember(VisualMember other, boolean master) {
		if (master) {
			Set<String> keep = getDoNotMasterProperties();
			// Only keys the other member has are written, so values this member has and the other
			// lacks stay as they are, and the kept keys (the name by default) are never touched.
			for (String key : other.getValueKeys()) {
				if (!keep.contains(key))
					setValue(key, DocumentNodeUtils.cloneValue(other.getValue(key)));
			}
		} else {
			assignValues(other, true);
		}
		// Existing children are removed first and the other member's children are cloned, so the
		// two never share child nodes.
		removeAllChildren();
		for (DocumentNode child : other.getChildArray())
			add(child.cloneNode());
	}

	/** Makes this member a copy of another member. */
	public void assign(Object obj) {
		assignMember((VisualMember) obj, false);
	}
}
