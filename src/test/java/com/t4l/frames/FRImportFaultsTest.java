/*
 * Drives the page import dialog end to end on a live window and checks what it leaves behind.
 * importPages starts the import action on the event dispatch thread and answers its file chooser,
 * the page picker's import button is then pressed, and waitForCanvases polls until the canvas
 * count settles. The first test imports a snippet and a document whose IDs collide with the open
 * one, then copies, pastes and adds, and checks that every node is still found by its own ID. The
 * second checks that no progress dialog shows while pages are still being picked.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.swing.DocumentWriter;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Import Pages as a user runs it: the nodes brought in, and the dialogs on the way. */
public class FRImportFaultsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
	}

	/** Runs Import Pages and picks the files in its file dialog. */
	void importPages(final File... files) throws Exception {
		// invokeLater, not invokeAndWait: the action blocks in a modal file chooser, so waiting
		// for it here would hang the test thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.actions.importFrames.actionPerformed(new ActionEvent(w.actions.importFrames, 0, null));
			}
		});
		// Polls until a showing dialog holds a JFileChooser and returns that chooser.
		final JFileChooser fc = FRWindowFileKeysTest.showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFiles(files);
				fc.approveSelection();
			}
		});
	}

	/** Runs an editing key and waits for its action. */
	void key(Action a) throws Exception {
		FRImportAndLibraryTest.run(a);
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getActionManager().getPendingActionCount() == 0;
			}
		});
		FRWindowFileKeysTest.sync();
	}

	/**
	 * Polls until the window's root holds exactly n canvases, and fails through waitFor's timeout
	 * if the count never matches.
	 */
	void waitForCanvases(final int n) throws Exception {
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getCanvasCount() == n;
			}
		});
	}

	/**
	 * Returns the first showing ModalDialogFeedbackManager among all windows, or null when none is
	 * up.
	 */
	static ModalDialogFeedbackManager progressDialog() {
		for (Window d : Window.getWindows())
			if (d instanceof ModalDialogFeedbackManager && d.isShowing())
				return (ModalDialogFeedbackManager) d;
		return null;
	}

	@Test
	public void testSnippetsAnimationsAndPastedFramesGetIDsOfTheOpenDocument() throws Exception {
		w = FRWindowTest.open();
		// a snippet and an animation saved in another session, under IDs this animation uses
		long taken = w.getVisualRoot().getID();
		VisualShape shape = new VisualShape(new Rectangle(0, 0, 40, 30));
		shape.setID(taken);
		File snippet = tmp.newFile("shape.snippet");
		new DocumentWriter().write(snippet, null, shape, false);
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		anim.addCanvas(new VisualCanvas(Color.red, 64, 48));
		anim.getVisualCanvasGroup().getCanvas(0).setID(taken);
		File doc = tmp.newFile("red.frames");
		new DocumentWriter().write(doc, null, anim, false);
		importPages(snippet, doc);
		FRWindowFileKeysTest.press(Strings.Get("PageImporter.import"));
		// The new document starts with one canvas, so three means both chosen files were brought
		// in.
		waitForCanvases(3);
		// A copy, two pastes and a blank frame take 3 canvases to 6 (3 + 2 + 1), so each paste
		// adds one copied canvas.
		key(w.actions.copy);
		key(w.actions.paste);
		key(w.actions.paste);
		key(w.actions.addFrameBlank);
		assertEquals(6, w.getVisualRoot().getCanvasCount());
		DocumentNode root = w.getDocumentNodeRoot();
		// Every node must be the very object its ID resolves to, so a duplicate ID left by the
		// imports or pastes would resolve to another node and fail assertSame.
		for (DocumentNode n : root.getDescendants(DocumentNode.class))
			assertSame(n, root.getDocument().getObjectByID(n.getID()));
	}

	@Test
	public void testProgressShowsOnlyOnceThePagesAreChosenAndHasItsSize() throws Exception {
		w = FRWindowTest.open();
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		anim.addCanvas(new VisualCanvas(Color.red, 64, 48));
		anim.addCanvas(new VisualCanvas(Color.blue, 64, 48));
		File doc = tmp.newFile("two.frames");
		new DocumentWriter().write(doc, null, anim, false);
		importPages(doc);
		FRWindowFileKeysTest.showing(JList.class);
		// Once the list of pages is up, a second's wait must still show no progress dialog while
		// the user is choosing.
		Thread.sleep(1000);
		assertEquals(null, progressDialog());
		FRWindowFileKeysTest.press(Strings.Get("PageImporter.import"));
		waitForCanvases(3);

		// A task made directly, to check the progress dialog's size once it does show; td.finish
		// ends it before the test returns.
		TaskDescription td = w.createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("Frames.importFrames"));
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progressDialog() != null;
			}
		});
		assertTrue(progressDialog().getWidth() > 100 && progressDialog().getHeight() > 50);
		td.finish();
	}
}
