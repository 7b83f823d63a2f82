/*
 * Shares one platform capture among several users. It counts the users through share and dispose,
 * opens the platform capture on the first successful setup and relays its frame events to its own
 * listeners. A later setup while previewing reuses the open capture. stopPreviewing and dispose
 * act only for the last share, and the last dispose also releases the platform capture.
 */
package com.t4l.animation;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The one camera capture that every {@link DVCapturePanel} uses. It hands on to the platform's
 * capture: {@link WindowsVideoCapture} when the WinJNI webcam natives are linked; with none, set
 * up fails. The camera opens for the first panel that sets up, stays open while other panels
 * share it, and closes when the last one stops or disposes it.
 */
public class SharedVideoCapture extends AbstractVideoCapture {
	/**
	 * Created lazily by getSetupError, and null again after the last dispose.
	 */
	private AbstractVideoCapture capture;
	/**
	 * Incremented by share and decremented by dispose.
	 */
	private int shares;
	/**
	 * True from a successful setup until the camera is stopped. It guards changeSettings and
	 * stopPreviewing.
	 */
	private boolean previewing;

	/**
	 * Re-fires each frame event of the platform capture as this object's own event, so users only
	 * ever listen to the shared capture.
	 */
	private final ChangeListener relay = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			fireChangeListeners();
		}
	};

	/** @param frame the window that first asks for the camera. */
	public SharedVideoCapture(ApplicationFrame<?> frame) {
	}

	/** Counts one more panel using this capture; each disposes it once. */
	public synchronized void share() {
		shares++;
	}

	public synchronized String getSetupError(Dimension size) {
		// A capture that is already running is shared as it is: the requested size is ignored and
		// the setup counts as a success.
		if (previewing)
			return null;
		// The relay is attached only when the capture is created, so it is never registered twice.
		if (capture == null && WinJNI.isWebcamLinked()) {
			capture = new WindowsVideoCapture();
			capture.addChangeListener(relay);
		}
		// Without a platform capture, the error is a localized message, so previewing stays false.
		String error = capture == null ? Strings.Get("SharedVideoCapture.noCapture") : capture.getSetupError(size);
		previewing = error == null;
		return error;
	}

	/** Drops one share; the last one stops and lets go of the platform's capture. */
	public synchronized void dispose() {
		// Every call uses up one share, and only the call that takes the count to zero or below
		// goes on.
		if (--shares > 0 || capture == null)
			return;
		try {
			// A failure to stop is only logged, so the platform capture is still released and
			// cleared.
			stopPreviewing();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		capture.removeChangeListener(relay);
		capture.dispose();
		capture = null;
	}

	/** The latest frame; null once the capture was disposed. */
	public BufferedImage getPlaythroughImage() {
		// The field is read once into a local because this method is not synchronized and dispose
		// may set the field to null at the same time.
		AbstractVideoCapture c = capture;
		return c == null ? null : c.getPlaythroughImage();
	}

	public synchronized void startPreviewing() throws Exception {
		if (capture != null)
			capture.startPreviewing();
	}

	/** Stops the camera unless other panels share it. */
	public synchronized void stopPreviewing() throws Exception {
		// While other shares remain, the camera keeps running and previewing stays true.
		if (previewing && shares <= 1) {
			previewing = false;
			capture.stopPreviewing();
		}
	}

	public void changeSettings(JFrame frame) {
		if (previewing)
			capture.changeSettings(frame);
	}

	public void updateControls() {
		if (capture != null)
			capture.updateControls();
	}

	public JPanel getControls() {
		return capture == null ? null : capture.getControls();
	}
}
