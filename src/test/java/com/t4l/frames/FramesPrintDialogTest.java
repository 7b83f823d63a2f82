/*
 * Builds the print dialog for a window's document and tests its preview and its printing. open
 * makes the window, swaps in an animation of coloured canvases and shows the dialog's body in a
 * frame of its own, so the preview is laid out and showing. find searches that body depth-first.
 * One test pages through the preview and switches format and orientation; the other prints into a
 * PostScript stream and counts its pages.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.swing.PrintDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The print dialog of a window's document, as the project menu makes it. */
public class FramesPrintDialogTest {
	FRWindow w;
	JFrame shown;
	FramesPrintDialog dialog;
	/**
	 * A single layout shared with the dialog, so the orientation chosen in it can be read back
	 * here.
	 */
	final PrintLayout layout = new PrintLayout();

	@After
	public void close() {
		// Both are set by open, which each test calls first.
		w.dispose();
		shown.dispose();
	}

	/** Opens a window on canvases of these colors and shows its print dialog's body. */
	void open(final Color... colors) throws Exception {
		w = FRWindowTest.open();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualTreeAnimation anim = new VisualTreeAnimation(1);
				for (Color c : colors)
					anim.addCanvas(new VisualCanvas(c, 64, 48));
				w.setAnimation(anim, null);
				dialog = new FramesPrintDialog(w, w.getDocumentEditor(), layout);
				shown = new JFrame();
				shown.add(dialog.getBody());
				shown.pack();
				shown.setVisible(true);
			}
		});
	}

	/** The first component of a class (with this text, if not null) inside a container. */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// text is compared only as a button's label; a non-null text with a type that is not a
			// button would fail the cast.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			// Depth-first: a match in a child's subtree is returned before any later sibling is
			// looked at.
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void testPreviewsCanvasesPageByPage() throws Exception {
		Color[] colors = new Color[10];
		java.util.Arrays.fill(colors, Color.red);
		open(colors);
		final PrintDialog.Preview preview = find(dialog.getBody(), PrintDialog.Preview.class, null);
		final PrintDialog.Preview.NavigationPanel nav = preview.getNavigationPanel();
		final JLabel label = find(nav, JLabel.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertEquals("Page 1 of 10", label.getText());
				nav.getNextButton().doClick();
				assertEquals("Page 2 of 10", label.getText());
				nav.getPrevButton().doClick();
				// Back on page 1, the previous button is disabled.
				assertFalse(nav.getPrevButton().isEnabled());
				BufferedImage bi = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
				preview.paint(bi.getGraphics());
				// Samples the centre of the area above the navigation panel, where the red page is
				// drawn.
				assertEquals(Color.red.getRGB(), bi.getRGB(bi.getWidth() / 2, (bi.getHeight() - nav.getHeight()) / 2));

				find(dialog.getBody(), JComboBox.class, null).setSelectedItem(Print.Format.TRADINGCARDS);
				// Trading cards put several canvases on a page: ten canvases fit on two.
				assertEquals("Page 1 of 2", label.getText());
				nav.getNextButton().doClick();
				assertEquals("Page 2 of 2", label.getText());
				assertFalse(nav.getNextButton().isEnabled());
				find(dialog.getBody(), AbstractButton.class, "Landscape").doClick();
				assertTrue(layout.isLandscape());
				// Switching to landscape keeps the current page, and the count stays at 2.
				assertEquals("Page 2 of 2", label.getText());
				find(dialog.getBody(), JComboBox.class, null).setSelectedItem(Print.Format.NORMAL);
				// Back in the normal format, page 2 is kept, now of ten.
				assertEquals("Page 2 of 10", label.getText());
			}
		});
	}

	@Test
	public void testPrintsThePages() throws Exception {
		open(Color.red, Color.green, Color.blue);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A stream print service turns the print job into PostScript written to out instead of to
		// a printer; the first factory found is used.
		dialog.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out));
		find(dialog.getBody(), AbstractButton.class, "Print").doClick();
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// "%%EOF" ends a PostScript file, so once it appears the job is complete.
				return out.toString().contains("%%EOF");
			}
		});
		// Splitting on "%%Page:" gives one more piece than there are markers: three pages, one for
		// each canvas.
		assertEquals(3, out.toString().split("%%Page:").length - 1);
	}
}
