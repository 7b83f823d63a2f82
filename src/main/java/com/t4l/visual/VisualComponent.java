/*
 * Base of all visible nodes, giving the shared rules for change tracking, caching and animation
 * timing. A change of any value or of the child list marks the component dirty, and setDirty(true)
 * stamps a rising time and passes the mark up through every visual parent, which lets a canvas
 * drop its thumbnail. cache, uncache, populate and getCacheState recurse into the visual children
 * by default, so subclasses that hold heavy data or change over time add their own part.
 * AnimationProfile gathers change times in ms, and the shared Renderer clears the thumbnail of the
 * canvas a component lies on.
 */
package com.t4l.visual;

import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.xml.StaxDocumentReader;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.event.ListDataEvent;

/**
 * A node of a document that can be seen: a canvas or a member on a canvas. It keeps track of
 * whether its picture changed (dirty), can move its heavy data out of memory (cache), and tells
 * an {@link AnimationProfile} at which times it changes.
 * <P>Time within a canvas is given as a tick from {@link #MIN_TICK} (the canvas's start) to
 * {@link #MAX_TICK} (its end); {@link #DEFAULT_TICK} asks for the component's resting state.
 */
public abstract class VisualComponent extends DocumentNode implements Cacheable {
	private static final long serialVersionUID = 1L;

	/** The tick of the start of a canvas. */
	public static final int MIN_TICK = 0;
	/** The tick of the end of a canvas. */
	public static final int MAX_TICK = 100;
	/** The tick that asks for a component's resting state rather than a time. */
	public static final int DEFAULT_TICK = -1;

	/** Rendering hints that favour speed, for previews. */
	public static final RenderingHints previewHints = ImageUtilities.previewHints;

	/** The transient value holding the stamp of the last change of a component. */
	public static final String DIRTY_TIME_KEY = "dirty.time";

	/**
	 * Shared by all components and changed only inside nextDirtyStamp, under the class lock.
	 */
	private static long lastDirtyStamp = 0;

	/**
	 * The times (in ms from the start of a canvas) at which the picture of a canvas changes, as
	 * its components report them in {@link VisualComponent#populate(AnimationProfile)}. Time 0
	 * is always included.
	 */
	public static class AnimationProfile implements Iterable<Long> {
		/** The step, in ms, at which spans of continuous change are sampled. */
		public static final long INTERVAL_STEP = 10;

		private final long max;
		/**
		 * A sorted set, so duplicate times are kept once and iteration is in ascending order.
		 */
		private final TreeSet<Long> times = new TreeSet<Long>();
		private final List<long[]> intervals = new ArrayList<long[]>();

		/** @param max the length of the canvas in ms */
		public AnimationProfile(long max) {
			this.max = max;
			times.add(Long.valueOf(0));
		}

		/** The length of the canvas in ms. */
		public long getMax() {
			return max;
		}

		/** Adds a time (in ms) at which the picture changes; times outside the canvas are ignored. */
		public void addTime(long t) {
			// With a 2000 ms canvas, 1999 is kept while 2000 and -5 are ignored.
			if (t >= 0 && t < max)
				times.add(Long.valueOf(t));
		}

		/**
		 * Adds a component that changes continuously while it is shown: a canvas for its whole
		 * length, any other component for the whole profile.
		 */
		public void addInterval(VisualComponent c) {
			long end = max;
			if (c instanceof VisualCanvas)
				end = Math.min(max, (long) (((VisualCanvas) c).getDuration() * 1000));
			intervals.add(new long[] { 0, end });
		}

		/** The change times in ascending order, with spans of continuous change sampled. */
		public Iterator<Long> iterator() {
			// A fresh set is built on each call, so intervals added later do show up in later
			// iterators; a [0, 2000) interval adds the samples 0, 10, ..., 1990.
			TreeSet<Long> all = new TreeSet<Long>(times);
			for (long[] interval : intervals) {
				for (long t = interval[0]; t < interval[1]; t += INTERVAL_STEP)
					all.add(Long.valueOf(t));
			}
			return all.iterator();
		}
	}

	/** Clears what was drawn of a component so it is drawn again. */
	public static class Renderer {
		/**
		 * Marks a component as changed: the canvas holding it drops its thumbnails and, when
		 * asked, the view showing an animated member repaints.
		 *
		 * @param area the changed area, or null for all of it
		 */
		public void invalidate(VisualComponent c, Rectangle2D area, boolean repaint) {
			// The component itself when it is a canvas, otherwise its nearest canvas ancestor; a
			// component outside any canvas clears no thumbnail.
			VisualCanvas canvas = c instanceof VisualCanvas ? (VisualCanvas) c : c.getAncestor(VisualCanvas.class);
			if (canvas != null)
				canvas.clearThumbnails();
			if (repaint && c instanceof VisualAnimationMember) {
				Repaintable r = ((VisualAnimationMember) c).getRepaintable();
				if (r != null)
					r.repaint();
			}
		}
	}

	private static final Renderer renderer = new Renderer();

	private transient boolean cached = false;
	/**
	 * Starts dirty, so a new component counts as never drawn and a canvas builds its first
	 * thumbnail.
	 */
	private transient boolean dirty = true;

	public VisualComponent() {
	}

	/** Creates a component from the ID and values read from XML. */
	protected VisualComponent(DocumentAttributes attr) {
		super(attr);
	}

	public abstract int getWidth();

	public abstract int getHeight();

	/** Whether this component changes over time. */
	public boolean isAnimated() {
		// By default a component is animated only when one of its visual children is; with no
		// children it is not.
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent && ((VisualComponent) child).isAnimated())
				return true;
		}
		return false;
	}

	/** Tells the profile when this component changes; by default its children tell it. */
	public void populate(AnimationProfile animationProfile) {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent)
				((VisualComponent) child).populate(animationProfile);
		}
	}

	public Renderer getRenderer() {
		return renderer;
	}

	//==================== background

	public static final String BACKGROUND_FILL_KEY = "background-fill";
	public static final String BACKGROUND_FILL_ACTIVE_KEY = "background-fill-active";

	/** The paint of the background (usually a colour), or null. */
	public Paint getBackgroundPaint() {
		return (Paint) getValue(BACKGROUND_FILL_KEY);
	}

	/** The colour of the background, or null when the background is not a plain colour. */
	public Color getBackgroundFill() {
		Paint p = getBackgroundPaint();
		return p instanceof Color ? (Color) p : null;
	}

	public void setBackgroundFill(Paint p) {
		setValue(BACKGROUND_FILL_KEY, p);
	}

	/** Whether the background is painted. */
	public boolean isBackgroundFillActive() {
		// Only a stored TRUE counts, so a missing value means the background is not painted.
		return Boolean.TRUE.equals(getValue(BACKGROUND_FILL_ACTIVE_KEY));
	}

	public void setBackgroundFillActive(boolean active) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, Boolean.valueOf(active));
	}

	//==================== dirty

	/** Whether the picture of this component changed since it was last drawn for keeps. */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks this component as changed (stamping its {@link #DIRTY_TIME_KEY}) or as drawn; a
	 * change also marks the components holding it.
	 */
	public void setDirty(boolean dirty) {
		// Clearing the flag stays local, while setting it is passed upward and stops at the first
		// parent that is not a VisualComponent, such as a VisualCanvasGroup.
		this.dirty = dirty;
		if (dirty) {
			setTransientValue(DIRTY_TIME_KEY, Long.valueOf(nextDirtyStamp()));
			DocumentNode parent = getParent();
			if (parent instanceof VisualComponent)
				((VisualComponent) parent).setDirty(true);
		}
	}

	private static synchronized long nextDirtyStamp() {
		// Stamps always rise even when the clock does not: two calls within the same millisecond
		// 5000 give 5000 and then 5001.
		lastDirtyStamp = Math.max(lastDirtyStamp + 1, System.currentTimeMillis());
		return lastDirtyStamp;
	}

	protected void firePropertyChange(String key, Object oldValue, Object newValue) {
		super.firePropertyChange(key, oldValue, newValue);
		// Every value change, after the superclass has handled it, marks the component and its
		// visual ancestors dirty.
		setDirty(true);
	}

	protected void fireListDataEvent(ListDataEvent e) {
		super.fireListDataEvent(e);
		setDirty(true);
	}

	//==================== caching

	/** Moves the heavy data of this component and its children out of memory. */
	public void cache() {
		doCache();
		// The flag is set only after doCache returns, so if it throws, the component keeps
		// counting as not cached.
		cached = true;
	}

	/** Brings the heavy data of this component back into memory. */
	public void uncache() {
		doUncache();
		cached = false;
	}

	public boolean isCached() {
		return cached;
	}

	/** Does the work of {@link #cache()}; by default the children are cached. */
	public void doCache() {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent)
				((VisualComponent) child).cache();
		}
	}

	/** Does the work of {@link #uncache()}; by default the children are uncached. */
	public void doUncache() {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent)
				((VisualComponent) child).uncache();
		}
	}

	/** The state of this component combined with that of its children. */
	public CacheState getCacheState() {
		// Starts at NOT_APPLICABLE and combines each visual child's state in turn, so a component
		// without visual children reports NOT_APPLICABLE.
		CacheState state = CacheState.NOT_APPLICABLE;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent)
				state = state.combine(((VisualComponent) child).getCacheState());
		}
		return state;
	}

	/**
	 * Writes an image to a cache file (see {@link MiscAWT#cache(BufferedImage, File)}) and
	 * remembers the file under the given key.
	 *
	 * @param cacheFile the file to write, or null for a new temporary file
	 * @param prefix the name prefix of a new temporary file
	 */
	protected void cache(File cacheFile, BufferedImage image, String prefix, String key) throws IOException {
		if (cacheFile == null)
			cacheFile = FileManager.createTempFile(-1, null, prefix, MiscAWT.getTempImageExt(), true);
		MiscAWT.cache(image, cacheFile);
		setTransientValue(key, cacheFile);
	}

	/**
	 * Reads an image written by {@link #cache(File, BufferedImage, String, String)}.
	 *
	 * @param dest an image of the same size to read into, or null for a new image
	 */
	protected BufferedImage uncacheImage(BufferedImage dest, String key) throws IOException {
		File file = (File) getTransientValue(key);
		// An IOException is thrown when nothing was cached under the key, for example before cache
		// has run.
		if (file == null)
			throw new IOException("No image was cached under \"" + key + "\".");
		return MiscAWT.uncache(dest, file);
	}

	//==================== XML

	/**
	 * Reads the visual components a T4L document holds: the document's root when it is a visual
	 * component, otherwise the canvases under the root. They get new IDs, as they come into
	 * another document.
	 *
	 * @param printErrors whether parts that cannot be read are reported on the error stream
	 * @param applyFilters whether the deprecation filters of {@link DocumentNodeFactory} run on
	 * the nodes read
	 * @return the components, or null if the document holds none
	 */
	public static DocumentNode[] createVisualComponent(StaxDocumentReader docReader, DocumentNodeParseContext context,
			boolean printErrors, boolean applyFilters, TaskDescription task) {
		DocumentNode root = DocumentNodeFactory.createNode(docReader, context, printErrors, task, applyFilters);
		if (root == null)
			return null;
		// IDs are renewed before anything is returned, so the components cannot clash with IDs
		// already in the receiving document.
		root.renewIDs();
		if (root instanceof VisualComponent)
			return new DocumentNode[] { root };
		// When the root is not visual, its canvases are taken out of their parents so they can be
		// added elsewhere; a root without canvases gives null.
		List<VisualCanvas> canvases = root.getDescendants(VisualCanvas.class);
		if (canvases.isEmpty())
			return null;
		for (VisualCanvas c : canvases)
			c.removeFromParent();
		return canvases.toArray(new DocumentNode[canvases.size()]);
	}
}
