/*
 * Starts the editor through an Application subclass whose window returns the static chosen files
 * from its file dialogs and "Renamed" from its text prompt, so no dialog waits for a person. Each
 * test fires window actions with key(), which runs the action on the event thread, waits until the
 * action manager has nothing pending and then drains the event queue. The tests check the document
 * and the undo/redo history for pointer moves, frame edits and imports, clipboard use, grouping
 * and scenes, added members, resizing and chroma keying, view settings, rulers, guides, cropping,
 * the pencil tool, and audio import and recording.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.Application;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.QDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The editing keys change the document through undoable actions, and the view keys the window. */
public class FREditActionsTest {
	/** What the file dialogs choose. */
	static File[] chosen;

	/**
	 * makeFrame installs the window with the test overrides, and start() opens it with no
	 * arguments and returns that window.
	 */
	static class App extends Application {
		protected void makeFrame() {
			frame = new FRWindow(null, null) {
				protected File[] chooseFiles(String titleKey, boolean folder) {
					return chosen;
				}

				protected String askText(String messageKey, String initialText) {
					return "Renamed";
				}
			};
		}

		FRWindow start() {
			openWindow(new String[0], true);
			return (FRWindow) frame;
		}
	}

	FRWindow w;
	VisualCanvas c;

	@Before
	public void open() {
		// Done before each window opens, so the tests never read or write stored settings.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		w = new App().start();
		// The first canvas of the new document, which most tests edit.
		c = w.getVisualRoot().getCanvas(0);
	}

	@After
	public void close() {
		w.dispose();
	}

	void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs the action of a key and waits until its work is done. */
	void key(final Action a, int times) throws Exception {
		// Each press is followed by a wait on pending actions and then an empty event-thread task.
		// That task runs only after the events the action queued, so assertions see their effects.
		for (int i = 0; i < times; i++) {
			run(new Runnable() {
				public void run() {
					a.actionPerformed(null);
				}
			});
			FRWindowTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return w.getActionManager().getPendingActionCount() == 0;
				}
			});
			run(new Runnable() {
				public void run() {
				}
			});
		}
	}

	void key(Action a) throws Exception {
		key(a, 1);
	}

	void select(final DocumentNode... nodes) throws Exception {
		run(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(nodes);
			}
		});
	}

	VisualShape shape() {
		// Added straight to the canvas rather than through an action, so it is not in the undo
		// history and no undo count in the tests removes it.
		VisualShape s = new VisualShape(new Rectangle(0, 0, 20, 10));
		c.add(s);
		return s;
	}

	static File png(File f) throws Exception {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// Only the pixel at (20, 15) is set; the rest stays zero and reads back as 0xff000000 in
		// an RGB image. The chroma-key test relies on that difference.
		bi.setRGB(20, 15, 0xff0000);
		ImageIO.write(bi, "png", f);
		f.deleteOnExit();
		return f;
	}

	/**
	 * Sends a button-1 mouse event to the component at p, truncated to ints.
	 */
	void mouse(Component comp, int id, Point2D p) {
		comp.dispatchEvent(new MouseEvent(comp, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(),
				(int) p.getY(), 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void testPointerSelectsAndMovesObjects() throws Exception {
		final VisualShape s = shape();
		final VisualCanvasPanel preview = w.getVisualCanvasPanel();
		run(new Runnable() {
			public void run() {
				// (5, 5) lies inside the 20 by 10 shape at the origin, so pressing there selects
				// it.
				mouse(preview, MouseEvent.MOUSE_PRESSED, preview.transformToScreen(new Point2D.Double(5, 5)));
			}
		});
		assertSame(s, w.getSelectionModel().getLeadingSelection());
		run(new Runnable() {
			public void run() {
				// Dragging from (5, 5) to (105, 55) moves the shape by 100 and 50, so it should
				// end near x 100 and y 50, within 3 units.
				mouse(preview, MouseEvent.MOUSE_DRAGGED, preview.transformToScreen(new Point2D.Double(105, 55)));
				mouse(preview, MouseEvent.MOUSE_RELEASED, preview.transformToScreen(new Point2D.Double(105, 55)));
			}
		});
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getActionManager().getPendingActionCount() == 0;
			}
		});
		assertEquals(100, s.getBounds(true, false).getX(), 3);
		assertEquals(50, s.getBounds(true, false).getY(), 3);
		key(w.actions.undo);
		// One undo reverses the whole drag.
		assertEquals(0, s.getBounds(true, false).getX(), 1e-6);
	}

	@Test
	public void testAddCloneDuplicateDeleteFrames() throws Exception {
		shape();
		VisualCanvasGroup root = w.getVisualRoot();
		select(c);
		key(w.actions.rename);
		assertEquals("Renamed", c.getName());
		// Canvas counts through the test: blank frame 2, clone 3, duplicate 4, delete 3, image
		// file 4, folder of two images 6.
		key(w.actions.addFrameBlank);
		assertEquals(2, root.getCanvasCount());
		assertSame(root.getCanvas(1), w.getSelectionModel().getLeadingSelection());
		select(c);
		key(w.actions.clone);
		assertEquals(1, root.getCanvas(1).getChildCount());
		key(w.actions.duplicate);
		assertEquals(4, root.getCanvasCount());
		key(w.actions.delete);
		assertEquals(3, root.getCanvasCount());
		// A temporary file name is reused as a new empty directory.
		File dir = File.createTempFile("frames", "");
		dir.delete();
		dir.mkdir();
		chosen = new File[] { png(new File(dir, "a.png")) };
		key(w.actions.addFrameFile);
		png(new File(dir, "b.png"));
		chosen = new File[] { dir };
		// The folder now holds a.png and b.png, so two canvases are added, taking the count from 4
		// to 6.
		key(w.actions.addFrameFolder);
		assertEquals(6, root.getCanvasCount());
		assertTrue(root.getCanvas(5).getChildAt(0) instanceof VisualImage);
		// Seven actions were recorded (rename, blank frame, clone, duplicate, delete, file,
		// folder), so seven undos give back the single original canvas with its first name.
		key(w.actions.undo, 7);
		assertEquals(1, root.getCanvasCount());
		assertSame(c, root.getCanvas(0));
		assertEquals("Frame 1", c.getName());
		// Redoing two actions reapplies the rename and the blank frame.
		key(w.actions.redo, 2);
		assertEquals("Renamed", c.getName());
		assertEquals(2, root.getCanvasCount());
	}

	@Test
	public void testCutCopyPaste() throws Exception {
		VisualShape s = shape();
		select(s);
		key(w.actions.copy);
		// Pasting the copied shape gives the canvas a second shape with the same bounds.
		key(w.actions.paste);
		assertEquals(2, c.getChildCount());
		assertEquals(s.getBounds(), ((VisualShape) c.getChildAt(1)).getBounds());
		select(c);
		key(w.actions.copy);
		key(w.actions.paste);
		VisualCanvasGroup root = w.getVisualRoot();
		assertEquals(2, root.getCanvasCount());
		assertEquals(2, root.getCanvas(1).getChildCount());
		key(w.actions.cut);
		assertEquals(1, root.getCanvasCount());
		key(w.actions.paste);
		assertEquals(2, root.getCanvasCount());
		select(s);
		key(w.actions.copy);
		// With both canvases selected, pasteMultiple pastes the copied shape into each, giving
		// three children apiece.
		select(c, root.getCanvas(1));
		key(w.actions.pasteMultiple);
		assertEquals(3, c.getChildCount());
		assertEquals(3, root.getCanvas(1).getChildCount());
		// Five undoable edits were made (two pastes, cut, paste, pasteMultiple); copies are not
		// counted, and the shape from shape() is outside the history.
		key(w.actions.undo, 5);
		assertEquals(1, root.getCanvasCount());
		assertEquals(1, c.getChildCount());
	}

	@Test
	public void testGroupUngroupSceneUnscene() throws Exception {
		VisualShape a = shape(), b = shape();
		select(a);
		// With a selected, selectAll selects both shapes on the canvas.
		key(w.actions.selectAll);
		assertEquals(2, w.getSelectionModel().getSelection().length);
		key(w.actions.group);
		VisualGroup g = (VisualGroup) c.getChildAt(0);
		assertEquals(1, c.getChildCount());
		assertSame(b, g.getChildAt(1));
		key(w.actions.ungroup);
		assertEquals(2, c.getChildCount());
		// Ungrouping yields new shape objects, not the originals.
		assertTrue(c.getChildAt(0) instanceof VisualShape && c.getChildAt(0) != a);
		// Undoing ungroup and group brings back the original objects a and b in their places.
		key(w.actions.undo, 2);
		assertSame(a, c.getChildAt(0));
		assertSame(b, c.getChildAt(1));

		VisualCanvasGroup root = w.getVisualRoot();
		// Two blank frames make three canvases; the first two are then grouped into a scene,
		// leaving two root children.
		key(w.actions.addFrameBlank, 2);
		select(c, root.getCanvas(1));
		key(w.actions.scene);
		VisualCanvasGroup scene = (VisualCanvasGroup) root.getChildAt(0);
		assertEquals(2, root.getChildCount());
		assertSame(c, scene.getCanvas(0));
		key(w.actions.unscene);
		assertEquals(3, root.getChildCount());
		key(w.actions.undo);
		// Undoing unscene brings back the same scene object, and undoing scene brings c back to
		// the root.
		assertSame(scene, root.getChildAt(0));
		key(w.actions.undo);
		assertSame(c, root.getChildAt(0));
		assertEquals(3, root.getChildCount());
	}

	@Test
	public void testAddTextShapeImageResizeChromaKey() throws Exception {
		key(w.actions.addText);
		key(w.actions.addShape);
		chosen = new File[] { png(File.createTempFile("image", ".png")) };
		key(w.actions.addImage);
		assertEquals(3, c.getChildCount());
		assertTrue(c.getChildAt(0) instanceof VisualTextBox && c.getChildAt(1) instanceof VisualShape);
		VisualImage image = (VisualImage) c.getChildAt(2);
		assertSame(image, w.getSelectionModel().getLeadingSelection());
		key(w.actions.resize);
		// Resizing fits the image to the canvas height.
		assertEquals(c.getHeight(), image.getBounds(true, false).getHeight(), 1);
		key(w.actions.doChromakeying);
		// Chroma keying makes the black corner fully transparent (alpha 0) while the set pixel
		// stays opaque.
		assertEquals(0, image.getImage().getRGB(0, 0) >>> 24);
		assertEquals(0xffff0000, image.getImage().getRGB(20, 15));
		key(w.actions.undo, 2);
		// Two undos reverse chroma key and resize: the corner is opaque black again and the image
		// is back to the PNG's 30 pixels high.
		assertEquals(0xff000000, image.getImage().getRGB(0, 0));
		assertEquals(30, image.getBounds(true, false).getHeight(), 1e-6);
		// The remaining three undos remove the image, the shape and the text.
		key(w.actions.undo, 3);
		assertEquals(0, c.getChildCount());
	}

	@Test
	public void testViewChoicesAndDrawing() throws Exception {
		final VisualCanvasPanel preview = w.getVisualCanvasPanel();
		key(w.actions.zoomToActual);
		key(w.actions.zoomIn);
		// One zoom-in step from actual size is expected to give 1.25.
		assertEquals(1.25f, preview.getZoom(), 1e-6);
		key(w.actions.zoomToFit);
		assertTrue(preview.isZoomToFit());
		key(w.actions.timelineView);
		assertTrue(w.timeline.isShowing() && !w.storyboard.isShowing());
		key(w.actions.pageView);
		assertTrue(!w.timeline.isShowing());
		key(w.actions.storyboardView);
		assertTrue(w.storyboard.isShowing());
		key(w.actions.showGrid);
		assertEquals(Boolean.TRUE, w.actions.showGrid.getValue(Action.SELECTED_KEY));
		key(w.actions.expand);
		assertEquals(5, w.frameTree.getRowCount()); // the animation, its canvases, a canvas and two audio tracks
		key(w.actions.collapse);
		assertEquals(1, w.frameTree.getRowCount());

		key(w.actions.showRulers);
		JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, preview);
		final Component top = scroll.getColumnHeader().getView(), left = scroll.getRowHeader().getView();
		run(new Runnable() {
			public void run() {
				// Clicking each ruler at canvas positions 100 and 300 should place guides there,
				// which turns the guides on.
				for (int v : new int[] { 100, 300 }) {
					Point2D p = preview.transformToScreen(new Point2D.Double(v, v));
					for (Component ruler : new Component[] { top, left })
						for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
							mouse(ruler, id, ruler == top ? new Point2D.Double(p.getX(), 5) : new Point2D.Double(5, p.getY()));
				}
			}
		});
		assertEquals(Boolean.TRUE, w.actions.showGuides.getValue(Action.SELECTED_KEY));
		int width = c.getWidth();
		key(w.actions.cropToGuides);
		// Cropping to guides at 100 and 300 gives 300 - 100 = 200 in each direction, within 3.
		assertEquals(200, c.getWidth(), 3);
		assertEquals(200, c.getHeight(), 3);
		key(w.actions.undo);
		assertEquals(width, c.getWidth());

		key(w.actions.pencilTool);
		assertSame(VisualCanvasPanel.FREEHAND_MODE, preview.getMode());
		run(new Runnable() {
			public void run() {
				mouse(preview, MouseEvent.MOUSE_PRESSED, preview.transformToScreen(new Point2D.Double(10, 10)));
				mouse(preview, MouseEvent.MOUSE_DRAGGED, preview.transformToScreen(new Point2D.Double(200, 100)));
				mouse(preview, MouseEvent.MOUSE_RELEASED, preview.transformToScreen(new Point2D.Double(200, 100)));
			}
		});
		key(w.actions.arrowTool);
		assertSame(VisualCanvasPanel.DEFAULT_MODE, preview.getMode());
		// The stroke from x 10 to x 200 gives a shape 190 wide, within 2.
		assertEquals(190, ((VisualShape) c.getChildAt(0)).getBounds().getWidth(), 2);
		key(w.actions.undo);
		assertEquals(0, c.getChildCount());
	}

	@Test
	public void testAddAudioFileAndRecordAudio() throws Exception {
		File wav = File.createTempFile("sound", ".wav");
		wav.deleteOnExit();
		// 16-bit mono at 8000 Hz: 16000 bytes are 8000 frames, which is one second, the duration
		// checked below.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 8000),
				AudioFileFormat.Type.WAVE, wav);
		chosen = new File[] { wav };
		key(w.actions.addAudioFile);
		AudioTrack track = w.getDocumentNodeRoot().getAudioTrack(0);
		assertEquals(1, track.getAudioEntryCount());
		assertEquals(1.0, track.getAudioEntry(0).getDuration(), 1e-6);
		key(w.actions.undo);
		assertEquals(0, track.getAudioEntryCount());

		// invokeLater rather than invokeAndWait, so the test thread is not held while the
		// recording dialog is open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.actions.addAudioRecord.actionPerformed(null);
			}
		});
		final QDialog[] dialog = new QDialog[1];
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window d : Window.getWindows())
					if (d instanceof QDialog && d.isShowing())
						dialog[0] = (QDialog) d;
				return dialog[0] != null;
			}
		});
		run(new Runnable() {
			public void run() {
				dialog[0].dispose();
			}
		});
		// Drains the events queued by closing the dialog before counting entries.
		run(new Runnable() {
			public void run() {
			}
		});
		// Closing the recording dialog must leave both tracks without entries.
		assertEquals(0, track.getAudioEntryCount() + w.getDocumentNodeRoot().getAudioTrack(1).getAudioEntryCount());
	}
}
