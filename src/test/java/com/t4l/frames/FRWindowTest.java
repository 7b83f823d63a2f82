/*
 * Opens a real FRWindow through an Application subclass and checks its first state and the
 * documents given on the command line. open is the entry point every window test uses: it resets
 * the roaming preferences, then lets App make the window and open the arguments. waitFor is the
 * shared polling helper for work that finishes on the event dispatch thread.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.Application;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.vb.VBAnimationTest;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The window, started behind the registration check the way Application.initialize starts it. */
public class FRWindowTest {
	/** Starts like Frames, past the registration check: makes the window and opens the arguments. */
	static class App extends Application {
		/**
		 * Stores the new window in frame, which start then returns.
		 */
		protected void makeFrame() {
			frame = new FRWindow(null, null);
		}

		FRWindow start(String... args) {
			// Returns whatever frame holds once openWindow is done.
			openWindow(args, true);
			return (FRWindow) frame;
		}
	}

	FRWindow w;

	static FRWindow open(String... args) {
		// A fresh, empty Properties for each window, so settings stored by one test do not carry
		// into the next.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		return new App().start(args);
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Checks before each sleep, so a condition already true returns at once; otherwise it
		// retries every 50 ms and fails with "timed out" after 15 s.
		for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@After
	public void close() throws Exception {
		if (w != null)
			w.dispose();
	}

	@Test
	public void testOpensOnNewDocument() throws Exception {
		w = open();
		VisualCanvasGroup root = w.getVisualRoot();
		assertEquals(1, root.getCanvasCount());
		assertTrue(w.isShowing() && w.toolbar.isShowing() && w.storyboard.isShowing());
		assertSame(root.getCanvas(0), w.getVisualCanvasPanel().getCanvas());
		assertTrue(w.getVisualCanvasPanel().isShowing());
		assertSame(root.getCanvas(0), w.getSelectionModel().getLeadingSelection());
		// The timeline shows the same document root that the window edits.
		assertSame(w.getDocumentNodeRoot(), w.timeline.getVisualTreeAnimation());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.actions.timelineView.actionPerformed(null);
			}
		});
		// Switching to the timeline view hides the storyboard.
		assertTrue(w.timeline.isShowing() && !w.storyboard.isShowing());
	}

	@Test
	public void testOpensDocumentsGivenOnTheCommandLine() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		anim.addCanvas(new VisualCanvas(Color.red, 64, 48));
		anim.addCanvas(new VisualCanvas(Color.blue, 64, 48));
		File file = File.createTempFile("animation", ".frames");
		file.deleteOnExit();
		new DocumentWriter().write(file, null, anim, false);
		w = open(file.getPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == 2;
			}
		});
		assertEquals(Color.blue, w.getVisualRoot().getCanvas(1).getBackgroundFill());
		assertTrue(w.getTitle().startsWith("animation"));

		// VBAnimationTest writes a VB document and keeps it in its private file field, which is
		// read here by reflection.
		VBAnimationTest vb = new VBAnimationTest();
		vb.writeVBD();
		Field f = VBAnimationTest.class.getDeclaredField("file");
		f.setAccessible(true);
		final File vbd = (File) f.get(vb);
		// isVB2Doc must tell the VB file apart from the .frames file just written.
		assertTrue(FRWindow.isVB2Doc(vbd) && !FRWindow.isVB2Doc(file));
		w.dispose();
		w = open(vbd.getPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return vbd.equals(w.getFile());
			}
		});
		// The opened VB document comes in as a scene named "Scene" with frames named from "Frame
		// 1", two canvases in all.
		VisualCanvasGroup scene = (VisualCanvasGroup) w.getVisualRoot().getChildAt(0);
		assertEquals("Scene", scene.getName());
		assertEquals("Frame 1", scene.getCanvas(0).getName());
		assertEquals(2, w.getVisualRoot().getCanvasCount());
	}
}
