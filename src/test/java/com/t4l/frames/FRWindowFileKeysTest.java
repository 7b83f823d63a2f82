/*
 * Exercises the window's file actions against real files in a temporary folder, including its
 * unsaved-changes questions. The static helpers are shared by the other window tests: later fires
 * an action without waiting, showing polls for a dialog holding a component type, press clicks a
 * labelled button and sync drains the event queue. Any action that may open a modal dialog is
 * fired with later and answered from the test thread. t4l.home points at the temporary folder
 * during the test, and close clears it.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.action.AddAction;
import com.t4l.io.FileManager;
import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The project keys of the window (run under a display). */
public class FRWindowFileKeysTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
		// Cleared so that later tests do not pick up the deleted temporary folder as home.
		System.clearProperty("t4l.home");
	}

	/**
	 * Runs the action on the event dispatch thread without waiting, so a modal dialog it opens can
	 * be answered from the test thread.
	 */
	static void later(final Action a) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				a.actionPerformed(null);
			}
		});
	}

	/**
	 * Polls until a showing JDialog contains a component of the type, then returns the first such
	 * component in the first such dialog; null is reached only if that dialog closed between the
	 * two scans.
	 */
	static <T> T showing(final Class<T> type) throws Exception {
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing() && !PowerMenuOpenPanelTest.find(d, type).isEmpty())
						return true;
				return false;
			}
		});
		for (Window d : Window.getWindows())
			if (d instanceof JDialog && d.isShowing() && !PowerMenuOpenPanelTest.find(d, type).isEmpty())
				return PowerMenuOpenPanelTest.find(d, type).get(0);
		return null;
	}

	/** Presses the button with this text in the dialog showing. */
	static void press(final String text) throws Exception {
		// Waits for any button first, so the dialog is up before its buttons are searched for the
		// text.
		showing(JButton.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Clicks every matching button in every showing dialog, not just the first; with
				// no match nothing is clicked and no error is raised.
				for (Window d : Window.getWindows())
					if (d instanceof JDialog && d.isShowing())
						for (AbstractButton b : PowerMenuOpenPanelTest.find(d, AbstractButton.class))
							if (text.equals(b.getText()))
								b.doClick();
			}
		});
		sync();
	}

	/** Waits for what the event dispatch thread does after a dialog closed. */
	static void sync() throws Exception {
		// The empty task runs only after everything queued before it, so returning means those
		// events have been handled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Picks a file in the file dialog of a key; returns the folder it started in. */
	File saveAs(Action key, final File file) throws Exception {
		later(key);
		final JFileChooser fc = showing(JFileChooser.class);
		// A one-element array, because the anonymous class can only write through a final local.
		final File[] folder = new File[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Read before a file is selected, so it is the folder the chooser opened in.
				folder[0] = fc.getCurrentDirectory();
				fc.setSelectedFile(file);
				fc.approveSelection();
			}
		});
		// The chooser must be gone before sync, or the events the save posts may still be ahead of
		// it.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !fc.isShowing();
			}
		});
		sync();
		return folder[0];
	}

	/** Adds a canvas, an unsaved change. */
	void change(final int canvases) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.addFramesOrGroups(new DocumentNode[] { new VisualCanvas(Color.red, 64, 48) }, AddAction.AddType.NORMAL, false);
			}
		});
		// done, and the window told of it (which it learns on the event dispatch thread after the action)
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == canvases && w.getActionManager().getPendingActionCount() == 0;
			}
		});
		sync();
	}

	@Test
	public void testFileKeysSaveRevertAndAskToSaveChanges() throws Exception {
		// t4l.home is set before FileManager.initialize and the window run, and close clears it.
		System.setProperty("t4l.home", tmp.getRoot().getPath());
		FileManager.initialize("Frames");
		w = FRWindowTest.open();
		final File a = new File(tmp.getRoot(), "a.frames"), e = new File(tmp.getRoot(), "e.frames");
		// The first save of a new document still asks for a file; afterwards the window's file is
		// a and its title is the name without extension.
		saveAs(w.actions.saveAnimation, a);
		assertTrue(a.isFile() && a.equals(w.getFile()) && w.getTitle().equals("a"));
		change(2);
		// With an unsaved change, closing and quitting each ask first, and Cancel must leave the
		// window open.
		later(w.actions.closeAnimation);
		press(Strings.Get("Cancel"));
		later(w.actions.exit);
		press(Strings.Get("Cancel"));
		assertTrue(w.isDisplayable());

		// Copy, template and snippet saves write their files but must not change the window's
		// file, which stays a.
		saveAs(w.actions.saveCopyAs, new File(tmp.getRoot(), "b.frames"));
		File templates = saveAs(w.actions.saveAsTemplate, new File(tmp.getRoot(), "t.frames"));
		assertEquals(new File(FileManager.getApplicationFolder(), "Templates"), templates);
		saveAs(w.actions.exportAsAnimatedSnippet, new File(tmp.getRoot(), "c.snippet"));
		for (String name : new String[] { "b.frames", "t.frames", "c.snippet" })
			assertTrue(name, new File(tmp.getRoot(), name).length() > 0);
		assertEquals(a, w.getFile());

		// Revert asks for confirmation; after OK the saved one-canvas version of a comes back.
		later(w.actions.revertAnimation);
		press(Strings.Get("OK"));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == 1;
			}
		});
		change(2);
		saveAs(w.actions.saveAnimationAs, e);
		assertEquals(e, w.getFile());
		change(3);
		// Open uses a native FileDialog, which showing cannot find; it is answered by setting its
		// directory and file and then hiding it.
		later(w.actions.openAnimation);
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window d : Window.getWindows())
					if (d instanceof FileDialog && d.isShowing()) {
						((FileDialog) d).setDirectory(a.getParent());
						((FileDialog) d).setFile(a.getName());
						d.setVisible(false);
						return true;
					}
				return false;
			}
		});
		// The unsaved three-canvas change to e is asked about next; pressing the save button saves
		// it and lets a open.
		press(Strings.Get("Frames.saveAnimation"));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.equals(w.getFile()) && w.getVisualRoot().getCanvasCount() == 1;
			}
		});
		assertNotNull(w.getDocumentEditor());
	}
}
