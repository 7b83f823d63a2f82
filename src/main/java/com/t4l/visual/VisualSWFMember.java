/*
 * Shows a Flash movie as a blank frame of the movie's size and background color that steps through
 * the movie's frames in time. The constructor reads the header and background once and stores them
 * as values. start, pause and stop drive one shared timed runnable that advances the transient
 * frame index, and setTime jumps to a frame by time.
 */
package com.t4l.visual;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * A Flash (SWF) file on a canvas.
 * <P>STAND-IN: no Flash renderer is available here. This member reads the file's frame size,
 * frame rate, frame count and background color (with com.flagstone:transform:3.0.2) and plays a
 * blank frame of that size in that color for the movie's length, with the usual controls (play,
 * pause, step, scrub).
 */
public class VisualSWFMember extends VisualAnimationMember {
	private static final long serialVersionUID = 1L;

	public static final String FRAME_SIZE_KEY = "swf.frame-size";
	public static final String FRAME_RATE_KEY = "swf.frame-rate";
	public static final String FRAME_COUNT_KEY = "swf.frame-count";
	public static final String BACKGROUND_KEY = "swf.background";

	/**
	 * These fields are transient: the playback position, the blank frame and the player are not
	 * saved and start over after loading.
	 */
	private transient int frameIndex = 0;
	private transient BufferedImage blank;
	private transient Runnable player;

	/** Reads the movie's header from a Flash file. */
	public VisualSWFMember(File file) throws IOException {
		Movie movie = new Movie();
		try {
			movie.decodeFromFile(file);
		} catch (DataFormatException e) {
			throw new IOException("\"" + file.getName() + "\" is not a readable Flash file.", e);
		}
		MovieHeader header = null;
		Color background = Color.white;
		// The scan stops at the first Background tag, so only a header met before it is seen;
		// white is used when no background is found.
		for (MovieTag tag : movie.getObjects()) {
			if (tag instanceof MovieHeader) {
				header = (MovieHeader) tag;
			} else if (tag instanceof Background) {
				com.flagstone.transform.datatype.Color c = ((Background) tag).getColor();
				background = new Color(c.getRed(), c.getGreen(), c.getBlue());
				break;
			}
		}
		if (header == null)
			throw new IOException("\"" + file.getName() + "\" is not a Flash file.");
		// sizes are in twips, 20 to a pixel
		Dimension size = new Dimension(Math.max(1, header.getFrameSize().getWidth() / 20),
				Math.max(1, header.getFrameSize().getHeight() / 20));
		setValue(FRAME_SIZE_KEY, size);
		// A rate of zero or less is replaced by 12 and the count is at least 1, so getDuration and
		// the timer never divide by zero and setTime's last index is never negative.
		setValue(FRAME_RATE_KEY, Float.valueOf(header.getFrameRate() > 0 ? header.getFrameRate() : 12f));
		setValue(FRAME_COUNT_KEY, Integer.valueOf(Math.max(1, header.getFrameCount())));
		setValue(BACKGROUND_KEY, background);
		setSource(new SourceFile(file));
		setName(MiscIO.getFileNameWithoutSuffix(file.getName()));
		setBounds(new Rectangle2D.Float(0, 0, size.width, size.height));
	}

	public VisualSWFMember(VisualSWFMember other) {
		assignMember(other, false);
	}

	/** Creates a member from the ID and values read from XML. */
	protected VisualSWFMember(DocumentAttributes attr) {
		super(attr);
	}

	public DocumentNode cloneNode() {
		return new VisualSWFMember(this);
	}

	public Dimension getFrameSize() {
		return (Dimension) getValue(FRAME_SIZE_KEY);
	}

	/** Frames per second. */
	public float getFrameRate() {
		return ((Number) getValue(FRAME_RATE_KEY)).floatValue();
	}

	public int getFrameCount() {
		return ((Number) getValue(FRAME_COUNT_KEY)).intValue();
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public boolean isShowingControls() {
		return true;
	}

	public double getDuration() {
		// In seconds: 120 frames at 24 frames per second last 5.
		return getFrameCount() / getFrameRate();
	}

	public int getCurrentTime() {
		return (int) (frameIndex / getFrameRate());
	}

	/** Shows the frame at a time in ms, within the movie. */
	public void setTime(int time) {
		// Milliseconds become a frame index clamped to the movie: 2500 ms at 12 frames per second
		// gives frame 30, or the last frame if there are fewer; a repaint is asked for only when
		// the frame changes.
		int i = Math.max(0, Math.min(getFrameCount() - 1, (int) (time * getFrameRate() / 1000)));
		if (i != frameIndex) {
			frameIndex = i;
			needToRepaint();
		}
	}

	/** Plays from the paused frame, or else from the start. */
	public synchronized void start() {
		// A paused run resumes where it stopped; any other call restarts from frame 0.
		if (isRunning() && isPaused()) {
			setPaused(false);
			return;
		}
		frameIndex = 0;
		setRunning(true);
		setPaused(false);
		// The runnable is made once and reused, so stop cancels the same object that was
		// scheduled.
		if (player == null) {
			player = new Runnable() {
				public void run() {
					// Ticks while paused leave the frame unchanged; after the last frame the movie
					// loops back to 0 or stops itself.
					if (isPaused())
						return;
					if (frameIndex + 1 < getFrameCount()) {
						frameIndex++;
					} else if (isLooping()) {
						frameIndex = 0;
					} else {
						stop();
						return;
					}
					needToRepaint();
				}
			};
		}
		// The period is one frame in milliseconds, truncated: 12 frames per second give 83 ms.
		BackgroundRunnableScheduler.scheduleTimedRunnable(player, (long) (1000 / getFrameRate()));
	}

	public synchronized void pause() {
		if (isRunning())
			setPaused(true);
	}

	public synchronized void stop() {
		setRunning(false);
		setPaused(false);
		if (player != null)
			BackgroundRunnableScheduler.stopRunnable(player);
	}

	/** The blank frame: the movie's size, in its background color. */
	public BufferedImage getCurrentImage() {
		// Built once from the stored frame size and background and reused for every frame, so both
		// values must be present.
		if (blank == null) {
			Dimension d = getFrameSize();
			BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setColor((Color) getValue(BACKGROUND_KEY));
			g.fillRect(0, 0, d.width, d.height);
			g.dispose();
			blank = bi;
		}
		return blank;
	}
}
