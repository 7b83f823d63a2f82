/*
 * Drives a real editor window through three cases. First, choosing a linear gradient in the
 * inspector's fill editor repaints the selected frame's background, and undo brings back white.
 * Second, a frame and a shape given gradients are saved through the window's save action and still
 * have them after reopening. Third, a Flash member on a playing frame responds to clicks on its
 * own play button and scrubber instead of being reset to the playhead time. Swing calls run
 * through invokeAndWait, results are awaited with FRWindowTest.waitFor, and the @After hook
 * disposes whatever window the test left open.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** A frame's background and the animations on a frame, in the window. */
public class FRCanvasFaultsTest {
	/**
	 * Kept in a field so close() can dispose the window even when an assertion fails partway
	 * through a test.
	 */
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testGradientEditorFillsTheFrameBackground() throws Exception {
		w = FRWindowTest.open();
		final VisualCanvas canvas = w.getVisualRoot().getCanvas(0); // selected, as a new document opens
		// The editor's components come in rows; [0][1] is the paint-type combo box used below.
		final JComponent[][] fill = w.inspector.gradientFillEditor.getComponents();
		assertTrue(fill[0][1].isShowing());
		// Swing components are changed only on the event thread, so the selection is made through
		// invokeAndWait.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JComboBox<Object>) fill[0][1]).setSelectedItem(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT);
			}
		});
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return canvas.getBackgroundPaint() instanceof LinearGradientPaint;
			}
		});
		// Undo is started from the test thread, and the repaint to white is then awaited instead
		// of asserted at once.
		w.getActionManager().undo();
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Color.white.equals(canvas.getBackgroundPaint());
			}
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testGradientsOfFrameAndShapeAreSavedAndReopened() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(0);
		VisualCanvas c = new VisualCanvas(null, 200, 100);
		c.setBackgroundFillActive(true); // as a frame saved with a gradient that was lost
		c.add(new VisualShape(new Rectangle2D.Float(10, 10, 50, 50)));
		anim.addCanvas(c);
		final File file = File.createTempFile("gradients", ".frames");
		file.deleteOnExit();
		// The document is written before the window opens so that the window loads it from disk.
		new DocumentWriter().write(file, null, anim, false);
		w = FRWindowTest.open(file.getPath());
		// The window reports this file as its own once loading has finished; the editors are used
		// only after that.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.equals(w.getFile());
			}
		});
		final JComboBox<Object> type = (JComboBox<Object>) w.inspector.gradientFillEditor.getComponents()[0][1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				type.setSelectedItem(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT); // the frame, selected
				// Between the two type changes the selection moves to the shape, so the second
				// change affects the shape and not the frame.
				w.getSelectionModel().setSelection(new DocumentNode[] { w.getVisualRoot().getCanvas(0).getChildAt(0) });
				type.setSelectedItem(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT);
			}
		});
		// Saving must wait until both fill actions have run, or the file could lack one of the
		// gradients.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getActionManager().getPendingActionCount() == 0;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.actions.saveAnimation.actionPerformed(null);
			}
		});
		// Disposing and reopening makes the checks read what was written to disk rather than the
		// objects in memory.
		w.dispose();
		w = FRWindowTest.open(file.getPath());
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.equals(w.getFile());
			}
		});
		VisualCanvas reopened = w.getVisualRoot().getCanvas(0);
		assertTrue(reopened.getBackgroundPaint() instanceof LinearGradientPaint);
		assertTrue(((VisualShape) reopened.getChildAt(0)).getFill() instanceof RadialGradientPaint);
	}

	@Test
	public void testFlashMemberTakesClicksOnItsControlsWhilePlaying() throws Exception {
		Movie movie = new Movie(); // 200x100 pixels, 10 frames a second, 10 seconds
		MovieHeader header = new MovieHeader();
		// SWF sizes are in twips, twenty to a pixel, so this is 200 by 100 pixels.
		header.setFrameSize(new Bounds(0, 0, 200 * 20, 100 * 20));
		header.setFrameRate(10);
		// 100 frames at 10 frames a second last 10 seconds, so the scrubber covers 0 to 10 s.
		header.setFrameCount(100);
		movie.add(header);
		for (int i = 0; i < 100; i++)
			movie.add(ShowFrame.getInstance());
		File file = File.createTempFile("movie", ".swf");
		file.deleteOnExit();
		movie.encodeToFile(file);
		final VisualSWFMember m = (VisualSWFMember) new VisualMemberFactory().create(file, null)[0];
		final VisualTreeAnimation anim = new VisualTreeAnimation(0);
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		// 60 * 600 = 36000, which is 60 seconds at the time scale of 600, so the frame keeps
		// playing for the whole test.
		canvas.setCadence(60 * 600);
		canvas.add(m);
		anim.addCanvas(canvas);
		w = FRWindowTest.open();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.setAnimation(anim, null);
				w.actions.play.actionPerformed(null);
			}
		});
		final VisualCanvasPanel preview = w.getVisualCanvasPanel();
		assertEquals(VisualCanvasPanel.PLAYBACK_MODE, preview.getMode());
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return m.getRepaintable() == preview; // painted there
			}
		});
		click(preview, new Point2D.Double(10, 90)); // the play button
		assertTrue(m.isRunning() && !m.isPaused());
		// 64 + 0.8 * 132 = 169.6: the scrubber is taken to start at x 64 and be 132 wide, so this
		// is 8 s of the 10 s movie.
		click(preview, new Point2D.Double(64 + 0.8 * 132, 90)); // 80% along the scrubber
		final long clicked = System.currentTimeMillis();
		// Waits until the preview has repainted at least 300 ms after the click, giving playback
		// time to overwrite the member's time if it were going to.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((FRPreview) preview).lastRepaint > clicked + 300;
			}
		});
		assertTrue(m.getCurrentTime() >= 7); // held near 8 s, not back at the playhead (under a second in)
	}

	/**
	 * Converts a canvas point to preview coordinates and sends a button-1 press and release there
	 * on the event thread. The coordinates are truncated to ints.
	 */
	static void click(final VisualCanvasPanel preview, Point2D at) throws Exception {
		final Point2D p = preview.transformToScreen(at);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					preview.dispatchEvent(new MouseEvent(preview, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
							(int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
			}
		});
	}
}
