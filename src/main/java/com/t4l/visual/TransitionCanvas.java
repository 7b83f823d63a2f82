/*
 * Paints an animated transition between the last frame of the canvas before it and the first frame
 * of the canvas after it. uncache renders both neighbor frames into pooled images, saves them to
 * temp cache files, and records each neighbor's unique id and "dirty.time" so isDirty can spot
 * stale frames. paint rebuilds the frames when they are stale or missing, turns percent into
 * progress and hands both frames to TransitionManager. doCache returns the images to the pool and
 * drops them. The transition and option are kept as string keys in the node's values, and each
 * setter refreshes the display name and thumbnails.
 */
package com.t4l.visual;

import com.t4l.OSTricks;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

public class TransitionCanvas extends VisualCanvas implements Serializable {
	public static final String TRANSITION_KEY = "TransitionCanvas.Transition";
	public static final String TRANSITION_OPTION_KEY = "TransitionCanvas.TransitionOption";

	/**
	 * Wraps a canvas fixed at one tick as a Paintable; a TransitionCanvas is not given its own
	 * tick but prints a stack trace and uses DEFAULT_TICK instead.
	 */
	private final class CanvasAtTick implements Paintable {
		VisualCanvas canvas;
		int tick;

		public CanvasAtTick(VisualCanvas canvas, int tick) {
			this.canvas = canvas;
			this.tick = tick;
			if (canvas instanceof TransitionCanvas) {
				Thread.dumpStack();
				this.tick = DEFAULT_TICK;
			}
		}

		public int getHeight() {
			return canvas.getHeight();
		}

		public int getWidth() {
			return canvas.getWidth();
		}

		public void paint(Graphics g, boolean topleft) {
			canvas.paint(tick, g, topleft);
		}
	}

	/**
	 * The transition must be non-null because its key is read directly, and it is set before the
	 * option since each setter calls update, which reads both.
	 */
	public TransitionCanvas(Transition transition, TransitionOption option,
			int width, int height) {
		super(null, width, height, false);
		setTransition(transition);
		setTransitionOption(option);
		setBackgroundFill(Color.white);
		setBackgroundFillActive(true);
	}

	public TransitionCanvas(TransitionCanvas c) {
		super(c);
	}

	/**
	 * After the superclass fills the profile, this canvas adds itself as an interval of it.
	 */
	public void populate(AnimationProfile animationProfile) {
		super.populate(animationProfile);
		animationProfile.addInterval(this);
	}

	public DocumentNode cloneNode() {
		return new TransitionCanvas(this);
	}

	public void setTransition(Transition t) {
		setValue(TRANSITION_KEY, t.getKey());
		update();
	}

	public void setTransitionOption(TransitionOption to) {
		setValue(TRANSITION_OPTION_KEY, (to == null) ? null : to.getKey());
		update();
	}


	/**
	 * Never returns null: an unknown or missing name falls back to BLEND. On Mac, FLURRY is
	 * replaced by DIAMONDS, and PIVOT or WAVE by WIPE.
	 */
	public Transition getTransition() {
		String transitionName = (String)getValue(TRANSITION_KEY);
		Transition t = TransitionManager.Legacy.getTransitionByName(transitionName);

		if(OSTricks.usingMac && t != null){
			if(t.equals(BricTransitionRenderer.FLURRY)){
				t = BricTransitionRenderer.DIAMONDS;
			} else if(t.equals(BricTransitionRenderer.PIVOT) || t.equals(BricTransitionRenderer.WAVE)){
				t = BricTransitionRenderer.WIPE;
			}
		}
		if (t == null) {
			t = BricTransitionRenderer.BLEND;
		}
		return t;
	}

	/**
	 * The Mac check reads the stored name, not the replaced transition, and forces the left option
	 * so it matches the WIPE or DIAMONDS used instead; on Mac the stored transition name must be
	 * non-null.
	 */
	public TransitionOption getTransitionOption() {
		String transitionName = (String)getValue(TRANSITION_KEY);
		String transitionOptionName = (String)getValue(TRANSITION_OPTION_KEY);
		if (OSTricks.usingMac && (transitionName.equals(BricTransitionRenderer.FLURRY.getName()) ||
				transitionName.equals(BricTransitionRenderer.PIVOT.getName()) ||
				transitionName.equals(BricTransitionRenderer.WAVE.getName())))
			transitionOptionName = "bricTransitions.options.left";
		return TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOptionName);
	}

	public TransitionCanvas(StaxDocumentReader docReader, String resourceName,
			DocumentNodeParseContext context, boolean printErrors,
			TaskDescription td, ImageFilter tempFilter) {
		super(docReader, resourceName, context, printErrors, td, tempFilter);
	}

	public TransitionCanvas(XMLTag tag, Map<String, URL> resources,
			boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		super(tag, resources, printErrors, td, tempFilter);
	}

	public String getXMLObjectType() {
		return "transitionCanvas";
	}

	public boolean isAnimated() {
		return true;
	}

	/**
	 * Builds a name like base name, transition name and option name, then clears thumbnails so
	 * they are drawn again with the new transition.
	 */
	protected void update() {
		String name = Strings.Get("TransitionCanvas.BaseName");
		name += ": " + getTransition().getLocalizedName();
		if (getTransitionOption() != null) {
			name += " " + getTransitionOption().getLocalizedName();
		}
		setName(name);
		clearThumbnails();
	}
	
	public boolean canAcceptChild(DocumentNode node){
		return false;
	}
	
	/**
	 * The neighbor images go back to the ImageUtilities pool, and the fields are nulled so the
	 * next paint calls uncache again.
	 */
	public synchronized void doCache() {
		super.doCache();
		if (prevPaintable instanceof BufferedImagePaintable) {
			ImageUtilities.checkinImage(((BufferedImagePaintable) prevPaintable).getBufferedImage());
		}
		if (nextPaintable instanceof BufferedImagePaintable) {
			ImageUtilities.checkinImage(((BufferedImagePaintable) nextPaintable).getBufferedImage());
		}
		prevPaintable = null;
		nextPaintable = null;
	}

	/**
	 * Snapshot of each neighbor's id and dirty.time, plus the canvas size, taken when its frame
	 * was last rendered; -1 means nothing has been rendered yet.
	 */
	long next_id = -1;
	long next_dirty_time = -1;
	long prev_id = -1;
	long prev_dirty_time = -1;
	int cached_width = -1;
	int cached_height = -1;

	private static String PREVIOUS_CACHE_KEY = "previous.cache.image";
	private static String NEXT_CACHE_KEY = "next.cache.image";

	Paintable prevPaintable;
	Paintable nextPaintable;

	public synchronized void doUncache() {
		uncache(true);
	}

	/**
	 * recacheNeighbors decides whether a neighbor that was cached before it was loaded for
	 * painting is cached again afterward.
	 */
	public synchronized void uncache(boolean recacheNeighbors) {
		super.doUncache();

		// Both images are already in memory and current, so there is nothing to rebuild.
		if (prevPaintable != null && nextPaintable != null && !isDirty()) {
			return;
		}

		VisualCanvas previousCanvas = getPreviousCanvas();
		VisualCanvas nextCanvas = getNextCanvas();
		BufferedImage prevImage = null;
		BufferedImage nextImage = null;
		int w = getWidth();
		int h = getHeight();
		// A saved frame is reused only if the neighbor has the same id, its dirty.time is
		// unchanged and this canvas has not been resized; on an IOException the image stays null
		// and is painted again below.
		if (previousCanvas != null
			&& prev_id == previousCanvas.getUniqueID()
			&& previousCanvas.getTransientValue("dirty.time") != null
			&& prev_dirty_time
			== ((Long) previousCanvas.getTransientValue("dirty.time"))
			.longValue()
			&& w == cached_width
			&& h == cached_height) {
			try {
				prevImage = uncacheImage(null, PREVIOUS_CACHE_KEY);
			} catch (IOException e) {
			}
		}
		if (nextCanvas != null
			&& next_id == nextCanvas.getUniqueID()
			&& nextCanvas.getTransientValue("dirty.time") != null
			&& next_dirty_time
			== ((Long) nextCanvas.getTransientValue("dirty.time"))
			.longValue()
			&& w == cached_width 
			&& h == cached_height) {
			try {
				nextImage = uncacheImage(null, NEXT_CACHE_KEY);
			} catch (IOException e) {
			}
		}

		if (prevImage == null) {
			boolean pCached = false;
			// A missing neighbor, or one that is itself a transition, is replaced by a black
			// canvas, so the transition fades from black.
			if (previousCanvas == null || previousCanvas instanceof TransitionCanvas) {
				previousCanvas =
					new VisualCanvas(
						Color.black,
						getWidth(),
						getHeight());
			} else {
				pCached = previousCanvas.isCached();
				if (pCached) {
					previousCanvas.uncache();
				}
			}

			prevImage = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB,true);
			// The previous canvas is painted at MAX_TICK (its final frame); the next canvas below
			// is painted at MIN_TICK (its first frame).
			previousCanvas.paint(
				MAX_TICK,
				prevImage,
				true,
				false,
				true);
			if (recacheNeighbors && pCached) {
				previousCanvas.cache();
			}
			try {
				// cache file id: this canvas's unique id with a suffix per neighbor
				long id = Long.decode(getUniqueID()+"0001");
				File cacheFile =
					FileManager.createTempFile(
						id,
						null,
						"tc_p",
						"img",
						true);
				cache(cacheFile, prevImage, "tc_p", PREVIOUS_CACHE_KEY);
				prev_id = previousCanvas.getUniqueID();
				// A neighbor with no dirty.time is stamped with the current time so the snapshot
				// has a value to compare. If caching throws, the snapshot keeps its old values and
				// isDirty may go on reporting stale.
				if(previousCanvas.getTransientValue("dirty.time")==null){
					previousCanvas.setTransientValue("dirty.time",new Long(System.currentTimeMillis()));
				}
				prev_dirty_time = ((Long)previousCanvas.getTransientValue("dirty.time")).longValue();
			} catch (Exception e) {
			}
		}
		if (nextImage == null) {
			boolean nCached = false;
			if (nextCanvas == null || nextCanvas instanceof TransitionCanvas) {
				nextCanvas =
					new VisualCanvas(
						Color.black,
						getWidth(),
						getHeight());
			} else {
				nCached = nextCanvas.isCached();
				if (nCached) {
					nextCanvas.uncache();
				}
			}

			nextImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
			nextCanvas.paint(
				MIN_TICK,
				nextImage,
				true,
				false,
				true);
			if (recacheNeighbors && nCached) {
				nextCanvas.cache();
			}
			try {
				long id = Long.decode(getUniqueID()+"0002");
				File cacheFile =
					FileManager.createTempFile(
						id,
						null,
						"tc_n",
						"img",
						true);
				cache(cacheFile, nextImage, "tc_n", NEXT_CACHE_KEY);
				next_id = nextCanvas.getUniqueID();
				if(nextCanvas.getTransientValue("dirty.time")==null){
					nextCanvas.setTransientValue("dirty.time",new Long(System.currentTimeMillis()));
				}
				next_dirty_time = ((Long)nextCanvas.getTransientValue("dirty.time")).longValue();
			} catch (Exception e) {
			}
		}

		// The size is recorded only after both frames are settled, so the reuse checks above
		// compare against the size these frames were rendered at.
		cached_width = w;
		cached_height = h;

		prevPaintable = new BufferedImagePaintable(prevImage);
		nextPaintable = new BufferedImagePaintable(nextImage);
	}

	public synchronized void paint(
		float percent,
		final Graphics g,
		boolean topleft, 
		boolean paintChildren,
		boolean includeTransitions) {
		
		// Stale or missing frames are rebuilt before drawing.
		if(isDirty() || prevPaintable == null || nextPaintable == null){
			uncache();
		}

		// Percent runs from 0 to 100, so 50 gives 0.5. Any negative value means preview and uses
		// the transition's preview progress, and 150 is clamped to 1.
		float progress = percent / 100f;
		if(progress<0){
			progress = getTransition().getPreviewProgress();
		} else if(progress>1f){
			progress = 1f;
		}
		
		// The child Graphics is clipped to the canvas bounds. The background is filled first,
		// preview hints are merged over the existing hints, and the copy is disposed so the
		// caller's Graphics keeps its state.
		Graphics g2 = g.create(0,0,getWidth(),getHeight());
		paintBackgroundFill((Graphics2D)g2);
		RenderingHints hints = ((Graphics2D)g2).getRenderingHints();
		hints.putAll(ImageUtilities.previewHints);
		((Graphics2D)g2).setRenderingHints(hints);
		TransitionManager.paintTransition(
				(Graphics2D)g2, 
				prevPaintable, 
				nextPaintable, 
				getTransition(), 
				getTransitionOption(), 
				progress, 
				true);
		g2.dispose();

	}

	/**
	 * Only superclass data is written. This class's snapshot fields and frames come back as Java
	 * defaults (0 and null), and the null frames make the next paint rebuild.
	 */
	private void writeObject(java.io.ObjectOutputStream out)
		throws IOException {

		super.writeObjectData(out);

	}

	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException {

		super.readObjectData(in);

	}

	/**
	 * Reports dirty if either neighbor's id or dirty.time differs from the snapshot, or if a
	 * non-transition neighbor is itself dirty. Transition neighbors are skipped because two
	 * adjacent transitions would otherwise call each other's isDirty without end.
	 */
	public boolean isDirty() {
		VisualCanvas previousCanvas = getPreviousCanvas();
		if (previousCanvas != null
			&& (prev_id != previousCanvas.getUniqueID()
				|| (previousCanvas.getTransientValue("dirty.time")) == null
				|| prev_dirty_time
				!= ((Long) previousCanvas.getTransientValue("dirty.time"))
					.longValue())) {
			return true;
		}
		VisualCanvas nextCanvas = getNextCanvas();
		if (nextCanvas != null
			&& (next_id != nextCanvas.getUniqueID()
				|| (nextCanvas.getTransientValue("dirty.time")) == null
				|| next_dirty_time
					!= ((Long) nextCanvas.getTransientValue("dirty.time"))
						.longValue())) {
			return true;
		}
		if (getPreviousCanvas() != null
			&& !(getPreviousCanvas() instanceof TransitionCanvas)
			&& getPreviousCanvas().isDirty()) {
			return true;
		}
		if (getNextCanvas() != null
			&& !(getNextCanvas() instanceof TransitionCanvas)
			&& getNextCanvas().isDirty()) {
			return true;
		}
		return super.isDirty();
	}
}
