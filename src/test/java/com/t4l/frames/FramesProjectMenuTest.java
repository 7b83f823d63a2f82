/*
 * Drives the window's project menu on the event thread, through the toolbar's project button, its
 * New page and the make and print actions, then checks what shows. Each test opens a window into w
 * through FRWindowTest.open, and close disposes it after every test whatever the result.
 * pressProject sets the collaboration preference and the join action's enabled state before it
 * clicks, so the menu opening from that click sees both.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The project menu of the window (run under a display). */
public class FramesProjectMenuTest {
	/**
	 * The window under test, shared by a test and close; null if the test failed before opening
	 * it.
	 */
	FRWindow w;

	@After
	public void close() {
		// Skips disposal when the test never got a window, which would otherwise throw here and
		// hide the real failure.
		if (w != null)
			w.dispose();
	}

	/** Presses the toolbar's project button; returns whether the menu's join item shows then. */
	boolean pressProject(final boolean collaboration, final boolean join) throws Exception {
		// A one-element array lets the anonymous Runnable hand its result back; invokeAndWait
		// returns only after run has finished, so the value is set before it is returned.
		final boolean[] shows = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PreferenceManager.roaming.setBoolean(CollaborationPreference.ENABLED_KEY, collaboration);
				w.actions.chooseCollaborationGroup.setEnabled(join);
				w.toolbar.projectButton.doClick();
				shows[0] = w.projectMenu.joinMenuItem.isVisible();
			}
		});
		return shows[0];
	}

	@Test
	public void testProjectButtonOpensTheMenuWithJoinWhereAllowed() throws Exception {
		w = FRWindowTest.open();
		// The button toggles the menu: the first press opens it with join shown, the second closes
		// it, the third (collaboration off) opens it with join hidden, the fourth closes it, and
		// the last, with the join action disabled, opens it with join hidden.
		assertTrue(pressProject(true, true));
		assertTrue(w.projectMenu.isVisible() && w.projectMenu.openMenuItem.isShowing());
		assertTrue(w.toolbar.projectButton.isSelected());
		pressProject(true, true);
		assertFalse(w.projectMenu.isVisible());
		assertFalse(pressProject(false, true));
		pressProject(false, true);
		assertFalse(pressProject(true, false));
		assertEquals(true, w.projectMenu.isVisible());
	}

	@Test
	public void testNewMakesDocumentsOfThePreferencesSizes() throws Exception {
		w = FRWindowTest.open();
		// Each key is looked up through Strings.Get, so the buttons are matched by the text the
		// user sees; the third button makes a document of the custom size.
		String[] keys = { "FramesProjectMenu.NewProject.Landscape", "FramesProjectMenu.NewProject.Widescreen", "NewDocumentSubpanel.create" };
		final Dimension[] expected = { new Dimension(800, 600), new Dimension(1280, 720), new Dimension(640, 480) };
		// Every pass reopens the menu and its New page, since each button press closes the menu
		// again.
		for (int i = 0; i < keys.length; i++) {
			final String text = Strings.Get(keys[i]);
			final int k = i;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					w.toolbar.projectButton.doClick();
					w.projectMenu.newMenuItem.doClick();
					// The first two integer panels take the custom width and height; they are set
					// on every pass, but only the create button should use them, giving 640 × 480.
					List<IntegerPanel> custom = PowerMenuOpenPanelTest.find(w.projectMenu.newDocSubPanelOptions, IntegerPanel.class);
					custom.get(0).setInt(640);
					custom.get(1).setInt(480);
					for (JButton b : PowerMenuOpenPanelTest.find(w.projectMenu.newDocSubPanelOptions, JButton.class))
						if (text.equals(b.getText()))
							b.doClick();
					assertEquals(expected[k], new Dimension(w.getVisualRoot().getWidth(), w.getVisualRoot().getHeight()));
					assertFalse(w.projectMenu.isVisible());
				}
			});
		}
	}

	@Test
	public void testMakeAndPrintKeysShowTheirPages() throws Exception {
		w = FRWindowTest.open();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The actions are fired directly with a null event, as a key binding would, and
				// the print page must replace the export page in the same menu.
				w.actions.makeAnimation.actionPerformed(null);
				assertTrue(w.projectMenu.isVisible() && w.projectMenu.exportOptions.exportSubpanel.isShowing());
				w.actions.printMenu.actionPerformed(null);
				assertTrue(w.projectMenu.isVisible() && w.projectMenu.printDialog.getBody().isShowing());
				assertFalse(w.projectMenu.exportOptions.exportSubpanel.isShowing());
			}
		});
	}
}
