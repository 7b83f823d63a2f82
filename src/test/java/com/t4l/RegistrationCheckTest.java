/*
 * Starts the editor's main on its own thread with a stored registration and waits for the window
 * named "registration". It enters a code through the dialog's components on the event thread and
 * checks the refusal message. It then interrupts the start thread and expects it to end without
 * replacing Application.runtimeInstance. All components are found by the names set on them.
 */
package com.t4l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.frames.Frames;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A start of the editor (Frames.main) with a stored but invalid registration shows the prompt,
	 * refuses a code and goes no further, even when its wait is interrupted.
	 */
	@Test
	public void startWithoutRegistrationStopsAtThePrompt() throws Exception {
		// Real windows are shown, so the test is skipped without a display.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The temporary folder is given as t4l.home before anything reads preferences.
		System.setProperty("t4l.home", tmp.getRoot().getPath());
		PreferenceManager.initialize("Frames 6 Prefs.pref", "sysclock.cfg");
		PreferenceManager.roaming.setString("Frames.registration.name", "A. Teacher");
		PreferenceManager.roaming.setString("Frames.registration.code", "FR-0000-0000");
		// Kept so the test can later prove that the refused start created no new application.
		Application started = Application.runtimeInstance;
		// main blocks while the prompt waits, so it runs away from the test thread. Exceptions
		// from the refused start are swallowed.
		Thread start = new Thread() {
			public void run() {
				try {
					Frames.main(new String[0]);
				} catch (Exception e) {
					// the refused start ends here
				}
			}
		};
		start.start();
		JDialog prompt = null;
		// Polls every 50 ms for up to 600 tries, about 30 seconds.
		for (int i = 0; i < 600 && prompt == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if ("registration".equals(w.getName()) && w.isShowing())
					prompt = (JDialog) w;
		final Container c = prompt.getContentPane();
		// The components are changed on the event thread. invokeAndWait makes sure the click has
		// been handled before the message is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField) find(c, "name")).setText("A. Teacher");
				((JTextField) find(c, "code")).setText("FR-1234-5678");
				((JButton) find(c, "ok")).doClick();
			}
		});
		assertEquals(Strings.Get("Application.registrationInvalid"), ((JLabel) find(c, "message")).getText());
		assertTrue(prompt.isShowing());
		// The interrupt must end the waiting start within the 10 second join, rather than let it
		// go on into the editor.
		start.interrupt();
		start.join(10000);
		assertFalse(start.isAlive());
		assertSame(started, Application.runtimeInstance);
		prompt.dispose();
	}

	private static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			// Searches depth first by component name, looking into nested containers, and returns
			// the first match.
			Component found = name.equals(child.getName()) ? child : child instanceof Container ? find((Container) child, name) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
