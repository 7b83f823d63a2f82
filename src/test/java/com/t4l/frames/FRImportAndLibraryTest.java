/*
 * Tests that drive an open FRWindow through importing pages, the library panel (listing, previews,
 * search and adding to a canvas), a camera folder appearing and disappearing, K12Share projects,
 * and team projects. The helpers animation and picture build fixtures on disk. find, search and
 * FRWindowTest.waitFor wait until the library's background listing or the window has caught up.
 * Tests point the application at temporary folders and local servers through SystemConfiguration
 * fields and system properties, and then reset them. close disposes the window and resets
 * mydocuments after every test.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.frames.importFiles.FramesPageImporter;
import com.t4l.importFiles.DocumentPage;
import com.t4l.io.location.sidebar.CameraSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.FileLibraryObject;
import com.t4l.swing.library.K12ShareLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.ResourceObject;
import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;

import example.vendor.collaboration.CollaborationServer;
import example.vendor.k12share.K12ShareServer;
import example.vendor.media.MediaLibraryServer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Import pages, the library, camera folders, K12Share projects and team projects, in a window. */
public class FRImportAndLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
		// Set by the library tests. Clearing it stops later tests from listing a temporary folder
		// that the rule deletes.
		SystemConfiguration.mydocuments = null;
	}

	/**
	 * Writes a .frames document with one 64x48 canvas for each background colour given, in that
	 * order.
	 */
	File animation(String name, Color... backgrounds) throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		for (Color c : backgrounds)
			anim.addCanvas(new VisualCanvas(c, 64, 48));
		File file = tmp.newFile(name);
		new DocumentWriter().write(file, null, anim, true);
		return file;
	}

	/**
	 * A solid 100x80 PNG in one colour, so that any pixel of a preview or import shows that
	 * colour.
	 */
	File picture(File folder, String name, Color color) throws Exception {
		BufferedImage bi = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = bi.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 100, 80);
		File file = new File(folder, name);
		ImageIO.write(bi, "png", file);
		return file;
	}

	/**
	 * Renders the objects' names as List.toString does, for example "[blue, red]", so a whole
	 * listing can be compared as a single string.
	 */
	static String names(List<?> objects) {
		List<String> names = new ArrayList<String>();
		for (Object o : objects)
			names.add(((ResourceObject) o).getName());
		return names.toString();
	}

	/**
	 * Polls the listing until it holds an object of the given type with the given name; a null
	 * name accepts any object of that type. Without a break, the last match in the listing wins.
	 */
	static ResourceObject find(final LibraryPanel lib, final Class<?> type, final String name) throws Exception {
		final ResourceObject[] found = new ResourceObject[1];
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Object o : lib.getListedObjects())
					if (type.isInstance(o) && (name == null || name.equals(((ResourceObject) o).getName())))
						found[0] = (ResourceObject) o;
				return found[0] != null;
			}
		});
		return found[0];
	}

	@Test
	public void testImportsChosenPagesAsCanvasesAndAPictureAsASticker() throws Exception {
		File doc = animation("three.frames", Color.red, Color.green, Color.blue);
		File png = picture(tmp.getRoot(), "pic.png", Color.yellow);
		w = FRWindowTest.open();
		FramesPageImporter importer = new FramesPageImporter(w);
		// The picture gives one page and the document three. The assertion below shows the green
		// page is not imported, so the chosen pages 3, 1 and 0 take in the blue and red pages and
		// the picture.
		List<DocumentPage> pages = importer.listPages(new File[] { png, doc }, null, null);
		assertEquals(4, pages.size());
		importer.importPages(new ArrayList<DocumentPage>(Arrays.asList(pages.get(3), pages.get(1), pages.get(0))), new TaskDescription());
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == 4;
			}
		});
		List<Color> colors = new ArrayList<Color>();
		VisualCanvas sticker = null;
		for (VisualCanvas c : w.getVisualRoot().getAllCanvases()) {
			colors.add((Color) c.getBackgroundFill());
			if (c.getChildCount() == 1 && c.getChildAt(0) instanceof VisualImage)
				sticker = c;
		}
		assertTrue(colors.toString(), colors.contains(Color.red) && colors.contains(Color.blue) && !colors.contains(Color.green));
		// The picture comes in as a canvas whose only child is a VisualImage, sized to the
		// window's default width.
		assertEquals(w.getDefaultDimension().width, sticker.getWidth());
	}

	@Test
	public void testLibraryListsPreviewsSearchesAndAdds() throws Exception {
		File docs = tmp.newFolder("docs");
		File pics = new File(docs, "pics");
		pics.mkdir();
		picture(pics, "red.png", Color.red);
		picture(pics, "blue.png", Color.blue);
		// A file of an unknown type, which the listing leaves out, as "[blue, red]" shows.
		new File(pics, "notes.xyz").createNewFile();
		SystemConfiguration.mydocuments = docs.getPath();
		w = FRWindowTest.open();
		final LibraryPanel lib = w.inspector.library;
		// Each open is followed by a find that waits for the new folder's listing.
		lib.open(find(lib, FileLibraryObject.class, "docs"));
		lib.open(find(lib, FileLibraryObject.class, "pics"));
		final ResourceObject red = find(lib, FileLibraryObject.class, "red");
		assertEquals("[blue, red]", names(lib.getListedObjects()));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return red.getResourceLabel().isUpdated();
			}
		});
		BufferedImage preview = red.getResourceLabel().getPreview();
		assertEquals(64, preview.getWidth());
		// ORing in full alpha compares only the RGB of the preview against red.
		assertEquals(Color.red.getRGB(), preview.getRGB(30, 20) | 0xff000000);
		// Search runs in the background, so the filtered listing is polled for.
		lib.search("blu");
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(lib.getListedObjects()).equals("[blue]");
			}
		});
		// Opening a picture from the library adds it to the current canvas as a VisualImage.
		lib.open((ResourceObject) lib.getListedObjects().get(0));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas().getChildCount() == 1 && w.getCanvas().getChildAt(0) instanceof VisualImage;
			}
		});
	}

	/** Types a search into the library's search field and returns what it lists once the search is done. */
	String search(final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first text field in the library panel is its search field.
				PowerMenuOpenPanelTest.find(w.inspector.library, JTextField.class).get(0).setText(text);
			}
		});
		// Waits for the threads named "Library listing" to end, so the search has been carried
		// out.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Library listing"))
				t.join();
		// An empty task on the event thread runs after any updates the listing queued, so the
		// names read next are final.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		return names(w.inspector.library.getListedObjects());
	}

	@Test
	public void testSearchListsEachMatchOnce() throws Exception {
		File docs = tmp.newFolder("docs"), shapes = new File(docs, "My Activities/Shapes");
		shapes.mkdirs();
		picture(shapes, "RedDot.png", Color.red);
		// Saved so that the finally block can restore it.
		String activities = SystemConfiguration.myactivities;
		SystemConfiguration.mydocuments = docs.getPath();
		SystemConfiguration.myactivities = new File(docs, "My Activities").getPath();
		// A local media server on a free port, reached through the mediaserver.url property.
		MediaLibraryServer media = new MediaLibraryServer(tmp.getRoot(), 0);
		media.start();
		System.setProperty("mediaserver.url", media.getBaseURL());
		try {
			w = FRWindowTest.open();
			// Shows the library inspector by clicking whichever button is bound to its action.
			for (final AbstractButton b : PowerMenuOpenPanelTest.find(w.getContentPane(), AbstractButton.class))
				if (b.getAction() == w.actions.libraryInspectorView)
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							b.doClick();
						}
					});
			// at home My Activities is reached twice, through the documents too
			assertEquals("[RedDot]", search("Red"));
			// Clears the filter before opening docs.
			search("");
			w.inspector.library.open(find(w.inspector.library, FileLibraryObject.class, "docs"));
			// Inside docs, My Activities is reached again below it, yet RedDot must still appear
			// only once.
			assertEquals("[RedDot]", search("Red"));
		} finally {
			media.stop();
			System.clearProperty("mediaserver.url");
			SystemConfiguration.myactivities = activities;
		}
	}

	/** Whether a window's library (the first one the monitor was given) shows the camera "CARD". */
	static boolean cameraInLibrary() {
		// Checks every open FRWindow, not just w.
		for (java.awt.Frame f : java.awt.Frame.getFrames())
			if (f instanceof FRWindow && names(((FRWindow) f).inspector.library.getListedObjects()).contains("CARD"))
				return true;
		return false;
	}

	@Test
	public void testCameraFolderComesAndGoes() throws Exception {
		File media = tmp.newFolder("media");
		File dcim = new File(media, "CARD/DCIM");
		dcim.mkdirs();
		// Points the media monitor at a temporary root. The CARD folder has a DCIM folder, like a
		// camera card.
		System.setProperty("library.media.root", media.getPath());
		w = FRWindowTest.open();
		final NovelSidebar[] sidebar = new NovelSidebar[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				sidebar[0] = new NovelSidebar();
			}
		});
		final Callable<Boolean> shown = new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < sidebar[0].getModel().getSize(); i++)
					if (sidebar[0].getModel().getElementAt(i) instanceof CameraSidebarLocation)
						return "CARD".equals(sidebar[0].getModel().getElementAt(i).getNickname()) && cameraInLibrary();
				return false;
			}
		};
		FRWindowTest.waitFor(shown);
		// DCIM is empty, so it can be deleted. The camera must then leave the sidebar, every
		// library and the monitor's list of mounted cameras.
		dcim.delete();
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !shown.call() && !cameraInLibrary() && LibraryUtils.mediaMonitor.getMountedCameras().isEmpty();
			}
		});
		System.clearProperty("library.media.root");
	}

	@Test
	public void testK12ShareFolderListsTheAccountsProjects() throws Exception {
		File store = tmp.newFolder("k12share");
		new File(store, "Volcano").mkdir();
		new File(store, "Volcano/Volcano.frames").createNewFile();
		K12ShareServer server = new K12ShareServer(store, 0, "teacher", "secret");
		server.start();
		System.setProperty("k12share.url", server.getBaseURL());
		try {
			w = FRWindowTest.open();
			// The same account the server was started with.
			K12SharePreference.setAccount("teacher", "secret");
			LibraryPanel lib = w.inspector.library;
			// A null name accepts any K12Share directory.
			lib.open(find(lib, K12ShareLibraryObject.Directory.class, null));
			find(lib, K12ShareLibraryObject.Project.class, "Volcano");
			// home again, so that later uploads to K12Share (which refresh a library showing it) leave this one be
			lib.populateList(null);
		} finally {
			server.stop();
			System.clearProperty("k12share.url");
		}
	}

	@Test
	public void testImportKeyBringsInATeamProjectsPage() throws Exception {
		// Team projects are kept in this temporary folder.
		System.setProperty("collaboration.folder", tmp.newFolder("team").getPath());
		w = FRWindowTest.open();
		final int canvases = w.getVisualRoot().getCanvasCount();
		// the page of a team project comes in as a canvas
		CollaborationServer.getDefault().publish("Lava", animation("l.frames", Color.orange), "teacher");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.actions.importCollaboration.actionPerformed(new ActionEvent(w.actions.importCollaboration, 0, null));
			}
		});
		LibraryPanel imports = null;
		// The import dialog is found as the showing JDialog whose first content component is a
		// LibraryPanel.
		for (java.awt.Window d : java.awt.Window.getWindows())
			if (d.isShowing() && d instanceof javax.swing.JDialog && ((javax.swing.JDialog) d).getContentPane().getComponent(0) instanceof LibraryPanel)
				imports = (LibraryPanel) ((javax.swing.JDialog) d).getContentPane().getComponent(0);
		imports.open(find(imports, FileLibraryObject.class, "Lava"));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Opening the team project adds its single page to the window as one more canvas.
				return w.getVisualRoot().getCanvasCount() == canvases + 1;
			}
		});
		System.clearProperty("collaboration.folder");
	}

	/** Runs a key on the event dispatch thread and waits for it. */
	static void run(final javax.swing.Action key) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The action is given a null event.
				key.actionPerformed(null);
			}
		});
	}

	@Test
	public void testTeamKeysPublishListJoinResyncUnpublishAndDisconnect() throws Exception {
		System.setProperty("collaboration.folder", tmp.newFolder("team").getPath());
		CollaborationServer server = CollaborationServer.getDefault();
		String me = CollaborationLibraryPanel.getUser();
		w = FRWindowTest.open();
		// share: named by the user
		FRWindowFileKeysTest.later(w.actions.publishCollaborationGroup);
		// Waits for the dialog's text field for the project name.
		final JTextField name = FRWindowFileKeysTest.showing(JTextField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				name.setText("Volcano");
			}
		});
		FRWindowFileKeysTest.press("OK");
		// Publishing makes the window's project "Volcano", with the current user as its only
		// member.
		assertEquals("Volcano", CollaborationLibraryPanel.getProject(w));
		assertEquals(Arrays.asList(me), Arrays.asList(server.getMembers("Volcano")));
		// the team
		FRWindowFileKeysTest.later(w.actions.showTeam);
		assertEquals(me, FRWindowFileKeysTest.showing(JList.class).getModel().getElementAt(0));
		FRWindowFileKeysTest.press("OK");
		// leave it
		run(w.actions.disconnectCollaborationGroup);
		assertEquals(0, server.getMembers("Volcano").length);
		assertEquals(null, CollaborationLibraryPanel.getProject(w));
		// join it from the menu's page of team projects
		server.publish("Volcano", animation("v.frames", Color.red, Color.blue), "teacher");
		run(w.actions.chooseCollaborationGroup);
		assertTrue(w.projectMenu.isVisible() && w.projectMenu.joinSubPanel.isShowing());
		LibraryPanel join = (LibraryPanel) w.projectMenu.joinSubPanel.getComponent(0);
		join.open(find(join, FileLibraryObject.class, "Volcano"));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == 2 && "Volcano".equals(CollaborationLibraryPanel.getProject(w));
			}
		});
		// take its latest state
		server.publish("Volcano", animation("v2.frames", Color.red, Color.blue, Color.green), "teacher");
		run(w.actions.resyncCollaborationGroup);
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == 3;
			}
		});
		// stop sharing it
		run(w.actions.unpublishCollaborationGroup);
		assertEquals(0, server.listProjects().length);
		assertEquals(null, CollaborationLibraryPanel.getProject(w));
		System.clearProperty("collaboration.folder");
	}
}
