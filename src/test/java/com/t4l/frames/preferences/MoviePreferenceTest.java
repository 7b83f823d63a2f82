/*
 * Checks that the movie preference's sizes, edited in the preferences dialog, are saved and read
 * back by a later start. enter shows the dialog from the event queue, polls until its fields show,
 * types the standard size, picks it as the default and presses OK, then waits for the dialog to
 * close. The test points the preference home at a temporary folder first, so both initialize calls
 * read and write the same fresh file.
 */
package com.t4l.frames.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The movie sizes in the preferences dialog (run under a display). */
public class MoviePreferenceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		// Clears the home folder set by the test so later tests don't write into a deleted
		// temporary folder.
		System.clearProperty("t4l.home");
	}

	/**
	 * Polls every 50 ms for up to 15 s; the assertion fails with "timed out" once the deadline
	 * passes with the condition still false.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Sets the standard size and the new documents' size in the dialog, and presses OK. */
	static void enter(final MoviePreference pref) throws Exception {
		// Posted with invokeLater, not invokeAndWait, so the test thread stays free to poll and
		// press buttons while the dialog is up.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Preference.showDialog(null, new Preference[] { pref });
			}
		});
		// its own dialog (others, such as a sign-in that an earlier test's window asked for, may show too)
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref.widthStandardField.isShowing();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pref.widthStandardField.setInt(1024);
				pref.heightStandardField.setInt(768);
				// Choosing the standard button is what makes STANDARD the new documents' default
				// after the restart.
				pref.standardButton.setSelected(true);
				// Searches the dialog window that holds the width field, so an OK button in any
				// other window is not pressed.
				for (JButton b : com.t4l.swing.pm.PowerMenuOpenPanelTest.find(SwingUtilities.getWindowAncestor(pref.widthStandardField), JButton.class))
					if ("OK".equals(b.getText()))
						b.doClick();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !pref.widthStandardField.isShowing();
			}
		});
		// An empty task run with invokeAndWait returns only after every event queued before it has
		// been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the preferences are saved once the dialog has closed
			}
		});
	}

	@Test
	public void testDialogEditsTheSizesKeptAcrossStarts() throws Exception {
		// The home property must be set before initialize, which places the preference file under
		// it.
		System.setProperty("t4l.home", tmp.getRoot().getPath());
		PreferenceManager.initialize("test.pref", null);
		// A fresh preference file gives widescreen as the default.
		assertEquals(MoviePreference.DocumentSize.WIDESCREEN, MoviePreference.getDefaultDocumentSize());
		enter(new MoviePreference());
		// Initializing again rereads the file, as a new start of the program would.
		PreferenceManager.initialize("test.pref", null); // a later start
		assertEquals(new Dimension(1024, 768), MoviePreference.getStandardDocumentSize());
		// The widescreen size was not touched in the dialog, so it stays at 1280 × 720.
		assertEquals(new Dimension(1280, 720), MoviePreference.getWidescreenDocumentSize());
		assertEquals(MoviePreference.DocumentSize.STANDARD, MoviePreference.getDefaultDocumentSize());
		MoviePreference pref = new MoviePreference();
		// load fills a new preference's fields from the stored values.
		pref.load();
		assertEquals(1024, pref.widthStandardField.getInt());
	}
}
