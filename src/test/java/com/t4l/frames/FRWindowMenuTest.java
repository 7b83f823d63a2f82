package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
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
		for (int i = 0; i < bar.getMenuCount(); i++)
			for (Component c : bar.getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getAction() == w.actions.saveAnimationAs)
					saveAs = (JMenuItem) c;
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
				| InputEvent.SHIFT_DOWN_MASK), saveAs.getAccelerator());
		final JMenuItem item = saveAs;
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
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return file.length() > 0 && file.equals(w.getFile());
			}
		});

		final VisualCanvas canvas = w.getVisualRoot().getCanvas(0);
		for (final AbstractButton b : PowerMenuOpenPanelTest.find(w.getContentPane(), AbstractButton.class))
			if (b.getAction() == w.actions.addText) {
				assertTrue(b.isShowing());
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
			}
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return canvas.getChildCount() == 1 && canvas.getChildAt(0) instanceof VisualTextBox;
			}
		});
	}
}
