/*
 * Reaches window actions the way a user does, through a menu item found by its action and through
 * a button in the window's content pane. The test saves via the Save As item, adds text with the
 * tool button, edits it again by double-clicking its centre in the canvas panel, and undoes that
 * edit. Dialogs are opened with invokeLater and answered from the test thread through
 * FRWindowFileKeysTest's helpers, and answer is shared with other tests.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window's menu bar and the inspector's tool row reach their actions (run under a display). */
public class FRWindowMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
	}

	@Test
	public void testSaveAsFromTheMenuAndTextFromTheToolRow() throws Exception {
		w = FRWindowTest.open();
		JMenuItem saveAs = null;
		JMenuBar bar = w.getJMenuBar();
		// Scans every menu's items, and the last item bound to saveAnimationAs wins; if none is
		// found, saveAs stays null and the next line fails.
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == w.actions.saveAnimationAs)
					saveAs = (JMenuItem) c;
		// The platform's menu shortcut modifier plus Shift plus S.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
				| InputEvent.SHIFT_DOWN_MASK), saveAs.getAccelerator());
		final JMenuItem item = saveAs;
		// doClick would block in the modal file chooser, so it is queued instead.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
		final JFileChooser fc = FRWindowFileKeysTest.showing(JFileChooser.class);
		final File file = new File(tmp.getRoot(), "menu.frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fc.setSelectedFile(file);
				fc.approveSelection();
			}
		});
		// Waits until the file has content and has become the window's file.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() > 0 && file.equals(w.getFile());
			}
		});

		// Read before the text is added, so the new text box is checked on this canvas.
		final VisualCanvas canvas = w.getVisualRoot().getCanvas(0);
		// Every button bound to addText is asserted showing and clicked, and each click opens a
		// prompt that answer fills in below.
		for (final AbstractButton b : PowerMenuOpenPanelTest.find(w.getContentPane(), AbstractButton.class))
			if (b.getAction() == w.actions.addText) {
				assertTrue(b.isShowing());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
			}
		answer("Hello");
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return canvas.getChildCount() == 1 && canvas.getChildAt(0) instanceof VisualTextBox;
			}
		});
		final VisualTextBox text = (VisualTextBox) canvas.getChildAt(0);
		assertEquals("Hello", text.getText());

		// A double click with the pointer asks for the words again; undo brings the old ones back.
		final VisualCanvasPanel preview = w.getVisualCanvasPanel();
		Rectangle2D r = text.getBounds(true, false);
		// Maps the text box's centre from canvas coordinates to panel coordinates, where the mouse
		// events are dispatched.
		final Point2D p = preview.transformToScreen(new Point2D.Double(r.getCenterX(), r.getCenterY()));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A press and release with click count 1, then with click count 2, make up a
				// double click; they are dispatched straight to the panel.
				for (int count = 1; count <= 2; count++) {
					preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), count, false, MouseEvent.BUTTON1));
					preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
							(int) p.getX(), (int) p.getY(), count, false, MouseEvent.BUTTON1));
				}
			}
		});
		answer("Goodbye");
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Goodbye".equals(text.getText());
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Undo returns on the event dispatch thread, but the text may change only later,
				// hence the wait.
				w.actions.undo.actionPerformed(null);
			}
		});
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Hello".equals(text.getText());
			}
		});
	}

	/** Types the words into the question showing and presses OK. */
	static void answer(final String words) throws Exception {
		// Waits for a dialog holding a text field; "OK" is then pressed by its literal label, not
		// a looked-up string.
		final JTextField field = FRWindowFileKeysTest.showing(JTextField.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(words);
			}
		});
		FRWindowFileKeysTest.press("OK");
	}
}
