/*
 * Base tile for library items: the label centres a preview picture above its text, and subclasses
 * supply the preview, the object to insert and the mouse handling. A class-wide list tracks the
 * sound clips started by play. play first stops every tracked clip, then opens, registers and
 * starts a new one. A STOP listener removes and closes the clip itself, so the list holds only
 * clips that have not yet stopped.
 */
package com.t4l.swing;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.JLabel;

/**
 * The tile of a resource in a library: its preview picture over its name. The preview may be
 * made later ({@link #isUpdated()}, {@link #updateIcon()}). Sounds that labels play are stopped
 * together by {@link #stopAllPlayback()}.
 */
public abstract class ResourceLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every label and also touched from the clip's line listener, so each access locks
	 * on the list itself.
	 */
	private static final List<Clip> playing = new ArrayList<Clip>();
	private boolean updated = true;

	public ResourceLabel() {
		setHorizontalAlignment(CENTER);
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(BOTTOM);
	}

	/** Stops every sound that a label plays. */
	public static void stopAllPlayback() {
		Clip[] clips;
		// The list is copied and cleared under the lock, and the clips are closed outside it,
		// because closing may fire a STOP event whose listener locks the same list; the removal
		// that listener makes then finds nothing.
		synchronized (playing) {
			clips = playing.toArray(new Clip[playing.size()]);
			playing.clear();
		}
		for (Clip c : clips)
			c.close();
	}

	/** Plays a sound file instead of any other that labels play. */
	protected static void play(File file) throws Exception {
		stopAllPlayback();
		final Clip clip = AudioSystem.getClip();
		clip.open(AudioSystem.getAudioInputStream(file));
		clip.addLineListener(new LineListener() {
			public void update(LineEvent e) {
				if (e.getType() == LineEvent.Type.STOP) {
					synchronized (playing) {
						playing.remove(clip);
					}
					clip.close();
				}
			}
		});
		// Registered before start, so a stopAllPlayback running from then on can find and close
		// it.
		synchronized (playing) {
			playing.add(clip);
		}
		clip.start();
	}

	/** Whether the icon shows the resource's preview (not a stand-in picture). */
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean b) {
		updated = b;
	}

	/** Whether the preview can be had at once (without reading the resource). */
	public abstract boolean isCached();

	/** Makes the preview and shows it. May take long: call it off the event dispatch thread. */
	public abstract boolean updateIcon();

	/** The thing to add to a document when this label is chosen or dragged. */
	public abstract Object getObject();

	protected abstract boolean _isContainer();

	/** The preview picture, or null. */
	public abstract BufferedImage getPreview();

	public abstract boolean isDraggable();

	/** Handles a mouse event that the library got over this label. */
	public abstract void dispatchEvent(MouseEvent me);
}
