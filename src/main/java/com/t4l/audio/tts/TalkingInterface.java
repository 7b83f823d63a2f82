/*
 * Speaks the text of the Swing control under the mouse, as an AWTEventListener. setRunning
 * switches it on only after isAvailable confirms the speech command. For each mouse event,
 * eventDispatched finds the deepest component at the pointer and, if it differs from the last one,
 * starts the command with the tooltip, button text or label text. All state, including the single
 * speaking process, is guarded by the instance lock. A new utterance, or stopping, ends the one in
 * progress.
 */
package com.t4l.audio.tts;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Speaks the user interface aloud. Listening to mouse events, while it runs it speaks the
 * tooltip of the control the mouse comes to (or, unless it speaks tooltips only, the control's
 * text). It speaks through the system's speech engine, the Mac's "say" command; where there is
 * none it reports that speech is unavailable and does not run.
 */
public class TalkingInterface implements AWTEventListener {

	private static final File SAY = new File("/usr/bin/say");
	private static TalkingInterface defaultInterface;

	private boolean speakTooltipsOnly, running;
	private Component lastComponent;
	private Process speaking;

	/** @return the interface the application speaks through. */
	public static synchronized TalkingInterface getDefaultInterface() {
		// Created lazily under the class lock, so every caller shares one instance.
		if (defaultInterface == null)
			defaultInterface = new TalkingInterface();
		return defaultInterface;
	}

	/** @return whether this system has a speech engine. */
	public static boolean isAvailable() {
		return OSTricks.usingMac && SAY.canExecute();
	}

	/** @param b whether only tooltips are spoken (else also the text of buttons and labels). */
	public synchronized void setSpeakTooltipsOnly(boolean b) {
		speakTooltipsOnly = b;
	}

	/** Starts or stops speaking; without a speech engine it reports that and stays stopped. */
	public synchronized void setRunning(boolean b) {
		if (b && !isAvailable()) {
			System.err.println("TalkingInterface: no speech engine is available on this system; nothing is spoken.");
			b = false;
		}
		running = b;
		// Clearing lastComponent makes the control already under the mouse get spoken at the next
		// mouse event after a restart.
		lastComponent = null;
		if (!b && speaking != null)
			speaking.destroy();
	}

	public synchronized void eventDispatched(AWTEvent event) {
		if (!running || !(event instanceof MouseEvent) || ((MouseEvent) event).getComponent() == null)
			return;
		MouseEvent e = (MouseEvent) event;
		Component c = SwingUtilities.getDeepestComponentAt(e.getComponent(), e.getX(), e.getY());
		// Moves within the same control are ignored, so a control is spoken once each time the
		// mouse enters it, not on every motion event.
		if (c == lastComponent)
			return;
		lastComponent = c;
		String text = c instanceof JComponent ? ((JComponent) c).getToolTipText() : null;
		if (text == null && !speakTooltipsOnly) {
			if (c instanceof AbstractButton)
				text = ((AbstractButton) c).getText();
			else if (c instanceof JLabel)
				text = ((JLabel) c).getText();
		}
		if (text == null || text.trim().length() == 0)
			return;
		if (speaking != null)
			speaking.destroy();
		try {
			// Tags, such as those in HTML tooltip text, are replaced with spaces before speaking.
			// The text goes to the process as a single argument.
			speaking = new ProcessBuilder(SAY.getPath(), text.replaceAll("<[^>]*>", " ").trim()).start();
		} catch (IOException ex) {
			ErrorManager.println(ex);
		}
	}
}
