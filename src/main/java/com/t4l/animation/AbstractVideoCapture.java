/*
 * Defines a camera source that subclasses set up with getSetupError, start and stop, and dispose.
 * Each subclass calls fireChangeListeners when a frame arrives, and listeners then read it through
 * getPlaythroughImage. The usual order is getSetupError, then startPreviewing, then
 * stopPreviewing, and dispose last.
 */
package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A live picture from a camera: it is set up for a frame size, then tells its change listeners
 * each time a new frame arrives, which {@link #getPlaythroughImage()} returns.
 */
public abstract class AbstractVideoCapture {
	/**
	 * The copy-on-write list lets listeners be added or removed while an event is being delivered,
	 * even from the thread that delivers frames, because the loop in fireChangeListeners walks a
	 * snapshot of the list.
	 */
	private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	/**
	 * Opens the camera, asking for frames of the given size, and starts the flow of frames.
	 *
	 * @return null on success, else a description of what failed.
	 */
	public abstract String getSetupError(Dimension size);

	/** Lets go of what the capture holds; it is not used afterwards. */
	public abstract void dispose();

	/** The latest frame (it may wait for the first one). */
	public abstract BufferedImage getPlaythroughImage();

	public abstract void startPreviewing() throws Exception;

	/** Stops the flow of frames and closes the camera. */
	public abstract void stopPreviewing() throws Exception;

	/** Shows the camera's own settings dialog over a window, then goes on with the new settings. */
	public abstract void changeSettings(JFrame frame);

	/** Brings the controls of {@link #getControls()} in line with the camera; none by default. */
	public void updateControls() {
	}

	/** A panel of controls of this kind of capture, or null (the default) when it has none. */
	public JPanel getControls() {
		return null;
	}

	public void addChangeListener(ChangeListener l) {
		// addIfAbsent keeps a listener from being registered twice, so it gets exactly one call
		// for each frame.
		listeners.addIfAbsent(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners that a new frame arrived. */
	protected void fireChangeListeners() {
		// One event object serves every listener, and the listeners run on whatever thread calls
		// this method.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners)
			l.stateChanged(e);
	}
}
