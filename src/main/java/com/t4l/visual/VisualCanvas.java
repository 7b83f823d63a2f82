/*
 * Holds one page of an animation: its width, height, cadence and time scale are stored as node
 * values, and its duration is cadence divided by time scale. Painting runs in layers: the image
 * form of paint sets rendering hints and fits the canvas to the image, the Graphics form clips and
 * may route through a pooled image so the image filter can run, and paintContents draws the
 * background and then each member. A single thumbnail is kept in a transient field under the
 * canvas's lock, rebuilt when the canvas is dirty or the wanted size differs, and dropped whenever
 * setDirty(true) runs. The previous and next canvases are found through the flattened canvas order
 * of the topmost enclosing group.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of a document: a rectangle of a given size with a background, holding visual members,
 * shown for a duration of <code>cadence / timeScale</code> seconds. Its fill is its background.
 */
public class VisualCanvas extends VisualComponent implements Fillable, HasBounds {
	private static final long serialVersionUID = 1L;

	/**
	 * When true canvases give a preview picture to store in saved documents (see
	 * {@link #createPreview()}); when false they give none.
	 */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	public static final String XML_TYPE = "canvas";
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String CADENCE_KEY = "cadence";
	public static final String TIME_SCALE_KEY = "timescale";
	/** The transient value holding the image filter of this canvas. */
	public static final String IMAGE_FILTER_KEY = "imagefilter";

	/**
	 * With these defaults a canvas lasts 1200 / 600 = 2 seconds.
	 */
	public static final int DEFAULT_TIME_SCALE = 600;
	public static final int DEFAULT_CADENCE = 1200;
	/** The size thumbnails fit in when no size is given. */
	public static final Dimension THUMBNAIL_SIZE = new Dimension(160, 120);

	/**
	 * Read and written only under this canvas's lock; null until guaranteeThumbnail builds it, and
	 * set back to null by clearThumbnails.
	 */
	private transient BufferedImage thumbnail;

	/** A canvas of the given size whose background is the given paint. */
	public VisualCanvas(Paint background, int width, int height) {
		this(background, width, height, true);
	}

	/**
	 * @param background the background paint, or null
	 * @param backgroundActive whether the background is painted
	 */
	public VisualCanvas(Paint background, int width, int height, boolean backgroundActive) {
		setSize(width, height);
		setBackgroundFill(background);
		// A null paint always leaves the background inactive, even when backgroundActive is true.
		setBackgroundFillActive(backgroundActive && background != null);
	}

	/** A copy of another canvas, with copies of its members. */
	public VisualCanvas(VisualCanvas c) {
		// Members are cloned so the copy never shares member nodes with the original; the filter
		// is then set again on its own, so the copy paints with the same filter object as the
		// original.
		assignValues(c, true);
		for (DocumentNode child : c.getChildArray())
			add(child.cloneNode());
		setTransientValue(IMAGE_FILTER_KEY, c.getTransientValue(IMAGE_FILTER_KEY));
	}

	/**
	 * Reads a canvas from the element the reader is at.
	 *
	 * @param resourceName the name given to the canvas when the document gives it none (for
	 * example the name of the file it comes from); may be null
	 * @param tempFilter a filter applied to the pictures of the canvas but not saved with it; may
	 * be null
	 */
	public VisualCanvas(StaxDocumentReader docReader, String resourceName, DocumentNodeParseContext context,
			boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		loadKeys(docReader, context);
		// Runs after the keys are loaded, so a name given in the document always wins over
		// resourceName.
		if (getName() == null && resourceName != null)
			setName(resourceName);
		setTransientValue(IMAGE_FILTER_KEY, tempFilter);
		loadChildren(context, printErrors, td, docReader, VisualMember.class);
	}

	/**
	 * Reads a canvas from a tag of the older tree form, whose members are "child" tags.
	 *
	 * @param tempFilter a filter applied to the pictures of the canvas but not saved with it; may
	 * be null
	 */
	public VisualCanvas(XMLTag tag, Map<String, URL> resources, boolean printErrors, TaskDescription td,
			ImageFilter tempFilter) {
		loadKeys(tag, resources);
		setTransientValue(IMAGE_FILTER_KEY, tempFilter);
		// Only tags named "child" (in any case) are read; each one allows the task to cancel the
		// load before it is built.
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (!t.getName().equalsIgnoreCase("child"))
				continue;
			if (td != null)
				td.checkCancellation();
			// The temporary filter is passed on to the members as well; a result that is not a
			// VisualMember, null included, is dropped without a report.
			DocumentNode child = DocumentNodeFactory.createNode(t, resources, printErrors, td, tempFilter);
			if (child instanceof VisualMember)
				add(child);
		}
	}

	public DocumentNode cloneNode() {
		return new VisualCanvas(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean canAcceptChild(DocumentNode node) {
		// Only members may go on a canvas, and the superclass's own rules must also allow the
		// node.
		return node instanceof VisualMember && super.canAcceptChild(node);
	}

	//==================== size and time

	public int getWidth() {
		Number n = (Number) getValue(WIDTH_KEY);
		// A missing width counts as 0, and a zero size makes paint draw nothing.
		return n == null ? 0 : n.intValue();
	}

	public int getHeight() {
		Number n = (Number) getValue(HEIGHT_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setSize(int width, int height) {
		setValue(WIDTH_KEY, Integer.valueOf(width));
		setValue(HEIGHT_KEY, Integer.valueOf(height));
	}

	/** The rectangle the canvas covers: (0, 0, width, height). */
	public Rectangle getBounds() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	/** The background paint, or the white the canvas shows without one. */
	public Paint getFill() {
		Paint p = getBackgroundPaint();
		return p == null ? Color.white : p;
	}

	public void setFill(Paint p) {
		setBackgroundFill(p);
	}

	/** The length of this canvas in units of its time scale. */
	public int getCadence() {
		Number n = (Number) getValue(CADENCE_KEY);
		return n == null ? DEFAULT_CADENCE : n.intValue();
	}

	public void setCadence(int cadence) {
		setValue(CADENCE_KEY, Integer.valueOf(cadence));
	}

	/** The number of cadence units in a second. */
	public int getTimeScale() {
		Number n = (Number) getValue(TIME_SCALE_KEY);
		// A stored value of zero or less, which setTimeScale refuses but a read document may hold,
		// falls back to the default, so getDuration never divides by zero.
		return n == null || n.intValue() <= 0 ? DEFAULT_TIME_SCALE : n.intValue();
	}

	public void setTimeScale(int timeScale) {
		if (timeScale <= 0)
			throw new IllegalArgumentException("timeScale = " + timeScale);
		setValue(TIME_SCALE_KEY, Integer.valueOf(timeScale));
	}

	/** The length of this canvas in seconds. */
	public float getDuration() {
		// For example, cadence 900 with time scale 600 gives 1.5 seconds.
		return ((float) getCadence()) / getTimeScale();
	}

	/** The times at which the picture of this canvas changes. */
	public AnimationProfile getAnimationProfile() {
		// The profile's length is the duration in whole milliseconds, for example 1.5 s gives
		// 1500; populate then lets each member add its change times.
		AnimationProfile profile = new AnimationProfile(Math.round(getDuration() * 1000.0));
		populate(profile);
		return profile;
	}

	//==================== neighbours

	/** The canvas shown before this one in the animation, or null. */
	public VisualCanvas getPreviousCanvas() {
		return getNeighbor(-1);
	}

	/** The canvas shown after this one in the animation, or null. */
	public VisualCanvas getNextCanvas() {
		return getNeighbor(1);
	}

	private VisualCanvas getNeighbor(int offset) {
		VisualCanvasGroup top = null;
		// Climbs while the parents are groups, so top ends as the outermost group, and the
		// neighbours are taken across scene boundaries.
		for (DocumentNode n = getParent(); n instanceof VisualCanvasGroup; n = n.getParent())
			top = (VisualCanvasGroup) n;
		if (top == null)
			return null;
		VisualCanvas[] canvases = top.getAllCanvases();
		// Returns null for the first canvas going back, for the last going forward, and when this
		// canvas is not found in the list.
		for (int i = 0; i < canvases.length; i++) {
			if (canvases[i] == this) {
				int j = i + offset;
				return j >= 0 && j < canvases.length ? canvases[j] : null;
			}
		}
		return null;
	}

	//==================== members

	/**
	 * Adds a member.
	 *
	 * @param center true to move the member to the middle of the canvas
	 */
	public void add(VisualMember member, boolean center) {
		if (center) {
			// The member is moved so the centre of its bounds lands on the canvas centre; for
			// example, on a 640x480 canvas a member centred at (100,100) is moved by (220,140).
			Rectangle2D r = member.getBounds(true, false);
			member.transform(AffineTransform.getTranslateInstance(getWidth() / 2.0 - r.getCenterX(),
					getHeight() / 2.0 - r.getCenterY()));
		}
		add(member);
	}

	/**
	 * Copies the members of this canvas into one member: null for an empty canvas, a copy of the
	 * only member, or a group of copies of them.
	 *
	 * @param includeBackground whether a painted background becomes a rectangle at the back
	 */
	public VisualMember convertToVisualMember(boolean includeBackground) {
		List<VisualMember> members = new ArrayList<VisualMember>();
		// The background rectangle goes in first so it stays behind the copied members; it has no
		// stroke, so it covers exactly (0,0,width,height).
		if (includeBackground && isBackgroundFillActive() && getBackgroundPaint() != null) {
			VisualShape background = new VisualShape(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
			background.setFill(getBackgroundPaint());
			background.setStrokeActive(false);
			members.add(background);
		}
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				members.add((VisualMember) child.cloneNode());
		}
		if (members.isEmpty())
			return null;
		// A lone member is returned as it is, without a group, so the canvas name is not given to
		// it.
		if (members.size() == 1)
			return members.get(0);
		VisualGroup group = VisualGroup.factory.createGroup(members.toArray(new VisualMember[members.size()]));
		group.setName(getName());
		return group;
	}

	//==================== painting

	/** The filter applied to the pictures of this canvas: its own, or the document's. */
	public ImageFilter getImageFilter() {
		ImageFilter f = (ImageFilter) getTransientValue(IMAGE_FILTER_KEY);
		if (f == null) {
			// When the canvas has no filter of its own, the root's global value is used, and only
			// if it really is an ImageFilter.
			Object global = getRoot().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			if (global instanceof ImageFilter)
				f = (ImageFilter) global;
		}
		return f;
	}

	/** Fills the canvas with its background, if the background is active. */
	protected void paintBackgroundFill(Graphics2D g) {
		Paint p = getBackgroundPaint();
		if (!isBackgroundFillActive() || p == null)
			return;
		// The caller's paint is put back so the Graphics is left as it was found.
		Paint old = g.getPaint();
		g.setPaint(p);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setPaint(old);
	}

	/** Paints the canvas and its members at a tick, with its top-left corner at (0,0) if topleft. */
	public void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true, true);
	}

	public void paint(float tick, Graphics g, boolean topleft, boolean paintChildren) {
		paint(tick, g, topleft, paintChildren, true);
	}

	/**
	 * Paints the canvas.
	 *
	 * @param tick the time within the canvas, from MIN_TICK to MAX_TICK, or DEFAULT_TICK
	 * @param topleft true to paint with the top-left corner at (0,0), false to center the canvas
	 * on (0,0)
	 * @param paintChildren false to paint only the background
	 * @param includeTransitions false to paint the members in their resting state whatever the
	 * tick
	 */
	public void paint(float tick, Graphics g, boolean topleft, boolean paintChildren, boolean includeTransitions) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		// A copy of the Graphics is used so the translate and clip never reach the caller; it is
		// disposed in the finally block even if painting fails.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (!topleft)
				g2.translate(-w / 2.0, -h / 2.0);
			g2.clipRect(0, 0, w, h);
			ImageFilter filter = getImageFilter();
			if (filter == null) {
				paintContents(g2, tick, paintChildren, includeTransitions);
			} else {
				// With a filter the contents go into a pooled image of canvas size, which the
				// filter changes in place before it is drawn and handed back to the pool; the
				// caller's hints are copied so the quality matches.
				BufferedImage bi = ImageUtilities.checkoutImage(w, h);
				Graphics2D ig = bi.createGraphics();
				ig.setRenderingHints(g2.getRenderingHints());
				paintContents(ig, tick, paintChildren, includeTransitions);
				ig.dispose();
				filter.filter(bi);
				g2.drawImage(bi, 0, 0, null);
				ImageUtilities.checkinImage(bi);
			}
		} finally {
			g2.dispose();
		}
	}

	private void paintContents(Graphics2D g, float tick, boolean paintChildren, boolean includeTransitions) {
		paintBackgroundFill(g);
		if (!paintChildren)
			return;
		// Without transitions every member is painted at DEFAULT_TICK, its resting state, whatever
		// tick was asked for.
		float memberTick = includeTransitions ? tick : DEFAULT_TICK;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				((VisualMember) child).paint(g, memberTick, false);
		}
	}

	/** Paints the canvas in its resting state over the whole of an image, which is cleared first. */
	public void paint(BufferedImage dest) {
		paint(DEFAULT_TICK, dest, true, true, true);
	}

	/**
	 * Paints the canvas into an image.
	 *
	 * @param scaleToFit true to scale the canvas to fit the image (centered), false to paint it
	 * at its own size at the top-left corner
	 * @param clear true to clear the image first
	 * @param highQuality true for quality rendering hints, false for the preview hints
	 */
	public void paint(float tick, BufferedImage dest, boolean scaleToFit, boolean clear, boolean highQuality) {
		if (clear)
			ImageUtilities.clearImage(dest);
		Graphics2D g = dest.createGraphics();
		try {
			if (highQuality) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			} else {
				g.setRenderingHints(previewHints);
			}
			if (scaleToFit && getWidth() > 0 && getHeight() > 0) {
				// The smaller ratio keeps the whole canvas visible: a 640x480 canvas in a 160x160
				// image gets scale 0.25, giving 160x120, shifted down by 20 to centre it.
				double scale = Math.min(((double) dest.getWidth()) / getWidth(), ((double) dest.getHeight()) / getHeight());
				g.translate((dest.getWidth() - getWidth() * scale) / 2, (dest.getHeight() - getHeight() * scale) / 2);
				g.scale(scale, scale);
			}
			// The placement is already in the transform, so the Graphics form is told to paint
			// top-left.
			paint(tick, g, true, true, true);
		} finally {
			g.dispose();
		}
	}

	//==================== thumbnails

	/** Makes sure a thumbnail of the canvas fitting the given size (null: THUMBNAIL_SIZE) exists. */
	public synchronized void guaranteeThumbnail(Dimension size) {
		if (size == null)
			size = THUMBNAIL_SIZE;
		// The kept thumbnail is reused only if nothing changed since it was drawn and it matches
		// the requested size.
		if (thumbnail != null && !isDirty() && fits(thumbnail, size))
			return;
		// A canvas without a size is treated as 1x1, so the scale below never divides by zero.
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		// For example, a 640x480 canvas in the default 160x120 gets scale 0.25, so the thumbnail
		// is 160x120.
		double scale = Math.min(((double) size.width) / w, ((double) size.height) / h);
		BufferedImage bi = new BufferedImage(Math.max(1, (int) Math.round(w * scale)),
				Math.max(1, (int) Math.round(h * scale)), BufferedImage.TYPE_INT_ARGB);
		// No clearing is asked for because a new ARGB image starts fully transparent.
		paint(DEFAULT_TICK, bi, true, false, true);
		thumbnail = bi;
		// Marks the canvas as drawn; setDirty(false) does not drop thumbnails, so the new one
		// stays.
		setDirty(false);
	}

	private static boolean fits(BufferedImage bi, Dimension size) {
		// A thumbnail fits when one side equals the box and the other is within it, which is what
		// fitting into that box produces; 160x120 fits a 160x160 box but not a 200x150 one, so it
		// would be rebuilt.
		return (bi.getWidth() == size.width && bi.getHeight() <= size.height)
				|| (bi.getHeight() == size.height && bi.getWidth() <= size.width);
	}

	/** Paints a thumbnail of the canvas, fitted and centered, into the image. */
	public void getThumbnail(BufferedImage dest) {
		BufferedImage t;
		// The build and the read of the field share one lock, so another thread's clearThumbnails
		// cannot empty the field in between; the drawing below uses the local reference outside
		// the lock.
		synchronized (this) {
			guaranteeThumbnail(new Dimension(dest.getWidth(), dest.getHeight()));
			t = thumbnail;
		}
		ImageUtilities.clearImage(dest);
		Graphics2D g = dest.createGraphics();
		// The thumbnail may be smaller than the image on one side, so it is centred, leaving the
		// cleared margins transparent.
		g.drawImage(t, (dest.getWidth() - t.getWidth()) / 2, (dest.getHeight() - t.getHeight()) / 2, null);
		g.dispose();
	}

	/** Whether an up-to-date thumbnail is in memory. */
	public synchronized boolean hasThumbnail() {
		return thumbnail != null && !isDirty();
	}

	/** Drops the thumbnails, so they are painted again when next asked for. */
	public synchronized void clearThumbnails() {
		thumbnail = null;
	}

	public void setDirty(boolean dirty) {
		// The superclass passes the change up to the parents, and this override drops the
		// thumbnail; a member that changes therefore reaches its canvas through the same call.
		super.setDirty(dirty);
		if (dirty)
			clearThumbnails();
	}

	//==================== preview

	/**
	 * The picture of this canvas to store in a saved document, fitted in THUMBNAIL_SIZE; null
	 * when ALWAYS_INCLUDE_PREVIEW is off.
	 */
	public BufferedImage createPreview() {
		// The flag is checked before taking the lock, so when it is off no thumbnail is built.
		if (!ALWAYS_INCLUDE_PREVIEW)
			return null;
		synchronized (this) {
			guaranteeThumbnail(null);
			return ImageUtilities.copy(thumbnail);
		}
	}
}
