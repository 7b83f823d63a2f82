/*
 * Each test opens a project menu on its open page inside a real Swing window and checks what the
 * page lists and opens. A fresh home folder is set before each test, and every window is disposed
 * afterwards. `show()` builds a recording window with the menu on the event thread, and
 * `waitForList` polls a section until it lists exactly the expected locations. The first test
 * covers the listed sections, adding and removing a custom folder through the file chooser, and
 * opening a listed document. The second checks that the browse button's native file dialog passes
 * its choice to the window.
 */
package com.t4l.swing.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.OpenWindowListLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JLink;
import com.t4l.tree.DocumentNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The open page of a project menu, in a window (run under a display). */
public class PowerMenuOpenPanelTest {
	/**
	 * Gives each test its own folders, removed when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A window that records the documents it is asked to open. */
	static class Frame extends ApplicationFrame<DocumentNode> {
		/**
		 * Added to on the event thread and read by the polling test thread, so a synchronized
		 * `Vector` is used.
		 */
		final List<File> opened = new Vector<File>();

		public void updateControls() {
		}

		protected void documentOpened(DocumentNode root, File file) {
		}

		/**
		 * Records the file instead of loading it, so tests can compare `opened` with the files
		 * they expect.
		 */
		public void open(File file) {
			opened.add(file);
		}
	}

	/**
	 * Every window that `show()` creates, so that `dispose()` can close them all.
	 */
	final List<Frame> frames = new ArrayList<Frame>();
	/**
	 * Replaced by each call to `show()`, so after the second call these refer to the newest
	 * window's menu.
	 */
	PowerMenuPanel menu;
	PowerMenuOpenPanel open;

	@Before
	public void home() throws Exception {
		// Points `t4l.home` at a fresh folder for this test; `dispose()` clears it again.
		System.setProperty("t4l.home", tmp.newFolder("home").getPath());
	}

	@After
	public void dispose() {
		for (Frame f : frames)
			f.dispose();
		System.clearProperty("t4l.home");
	}

	/** Shows a window with a project menu opened on its open page. */
	Frame show() throws Exception {
		final Frame w = new Frame();
		frames.add(w);
		// `invokeAndWait` returns only after `menu` and `open` are assigned, so the caller can use
		// them straight away.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Numbered by how many windows exist, e.g. "Window 1" and then "Window 2".
				w.setTitle("Window " + frames.size());
				JButton trigger = new JButton("Project");
				w.getContentPane().add(trigger, BorderLayout.NORTH);
				w.setSize(900, 700);
				w.setVisible(true);
				menu = new PowerMenuPanel(w, trigger) {
				};
				menu.setInvisibleOnLostFocus = false;
				// Only files with the FRVBD suffixes pass, so of a.frames and b.txt in docs, the
				// documents section lists only a.frames.
				open = new PowerMenuOpenPanel(menu, PowerMenu.createFilter(Tech4Learning.getFRVBDFileFilter().getSuffixes(), true), false);
				menu.addMenuItem(new JMenuItem("Open"), open.getBody());
				menu.setVisible(true);
			}
		});
		return w;
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls every 50 ms and fails with "timed out" once 15 s have passed; `c` runs on the test
		// thread, not the event thread.
		for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Waits until a section lists these locations. */
	void waitForList(final int section, IOLocation... locations) throws Exception {
		final List<IOLocation> expected = Arrays.asList(locations);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// `List.equals` compares order as well as elements, so an extra, missing or
				// reordered location keeps waiting.
				return open.getBody().getSection(section).getListedLocations().equals(expected);
			}
		});
	}

	/**
	 * Collects depth-first, with `c` itself first if it matches.
	 */
	public static <T> List<T> find(Component c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				list.addAll(find(child, type));
		return list;
	}

	/**
	 * Returns the first match in the first showing window, or null when none has one.
	 */
	static <T> T findInWindows(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && !find(w, type).isEmpty())
				return find(w, type).get(0);
		return null;
	}

	static void click(final AbstractButton b) {
		// `invokeLater` keeps the test thread free: a click that opens a modal dialog blocks the
		// event thread until the dialog closes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	@Test
	public void testListsLocationsKeepsCustomFoldersAndOpensTheChosenDocument() throws Exception {
		// Later calls with the same name reload the stored preferences, standing for a fresh
		// start.
		PreferenceManager.initialize("test.pref", null);
		File docs = tmp.newFolder("docs"), desk = tmp.newFolder("desk"), custom = tmp.newFolder("custom");
		// `r` sits outside docs and desk, so it can appear only in the recent documents section.
		File a = new File(docs, "a.frames"), c = new File(desk, "c.vbd"), e = new File(custom, "e.frames"), r = tmp.newFile("r.frames");
		for (File f : new File[] { a, new File(docs, "b.txt"), c, e })
			f.createNewFile();
		SystemConfiguration.mydocuments = docs.getPath();
		SystemConfiguration.desktop = desk.getPath();
		SystemConfiguration.googledrive = null;
		RecentDocumentList.get().documentOpened(r);
		Frame w = show();
		waitForList(0, new OpenWindowListLocation.WindowLocation(w));
		waitForList(1, new FileLocation(r));
		waitForList(2, new FileLocation(a));
		waitForList(3, new FileLocation(c));
		// Five sections before any custom folder exists; after adding one and removing it, the
		// count returns to five.
		assertEquals(5, open.getBody().getSectionCount());

		// The first link on the page opens the folder chooser.
		click(find(open.getBody(), JLink.class).get(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findInWindows(JFileChooser.class) != null;
			}
		});
		final JFileChooser chooser = findInWindows(JFileChooser.class);
		// The chooser is changed on the event thread; approving closes it and releases the blocked
		// click.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(custom);
				chooser.approveSelection();
			}
		});
		waitForList(4, new FileLocation(e));
		// The custom folder is saved under `projectMenu.customDoc0` as an absolute path.
		assertEquals(custom.getAbsolutePath(), PreferenceManager.roaming.getString("projectMenu.customDoc0", null));

		assertTrue(menu.isVisible() && open.getBody().isShowing());
		final JList<?> list = find(open.getBody().getSection(2), JList.class).get(0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectedIndex(0);
				// A single click (count 1) at (5,5) on the selected entry. `invokeAndWait` makes
				// the open listener run before the assertions below.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			}
		});
		assertEquals(Arrays.asList(a), w.opened);
		// Opening a document also hides the menu.
		assertFalse(menu.isVisible());

		PreferenceManager.initialize("test.pref", null); // a later start
		// A second window with a new menu, which must still list the saved custom folder.
		show();
		waitForList(4, new FileLocation(e));
		// Clicks each button in the custom section whose label is that character.
		for (JButton b : find(open.getBody().getSection(4), JButton.class))
			if ("\u00d7".equals(b.getText()))
				click(b);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return open.getBody().getSectionCount() == 5;
			}
		});
		// the click's remove listener, which clears the preference, runs after the section goes
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Reloads from storage, so the check sees what was saved, not just the in-memory state.
		PreferenceManager.initialize("test.pref", null);
		assertNull(PreferenceManager.roaming.getString("projectMenu.customDoc0", null));
	}

	@Test
	public void testBrowseOpensAFileDialog() throws Exception {
		PreferenceManager.initialize("test.pref", null);
		Frame w = show();
		// Clicked later on the event thread, because the dialog it shows is modal.
		click(open.getBrowseButton());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window d : Window.getWindows())
					if (d instanceof FileDialog && d.isShowing())
						return true;
				return false;
			}
		});
		// The file is made only after the dialog is up, then set as its choice before the dialog
		// is hidden.
		File doc = tmp.newFile("doc.frames");
		for (Window d : Window.getWindows())
			if (d instanceof FileDialog && d.isShowing()) {
				((FileDialog) d).setDirectory(doc.getParent());
				((FileDialog) d).setFile(doc.getName());
				d.setVisible(false);
			}
		// The anonymous class needs a final reference.
		final Frame f = w;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !f.opened.isEmpty();
			}
		});
		assertEquals(Arrays.asList(doc), w.opened);
	}
}
