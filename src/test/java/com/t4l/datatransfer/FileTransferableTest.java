/*
 * Puts a temporary file on a private clipboard through FileTransferable, which also serves as its
 * own clipboard owner. The test checks that the file is offered as a single File, as a one-item
 * file list and as an input stream for the given MIME type. When another selection takes the
 * clipboard, the owner is told it lost it, and the file is deleted as the constructor's flag
 * asked.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

public class FileTransferableTest {
	@Test
	public void testPutsAFileOnTheClipboardAndGivesItBack() throws Exception {
		File file = File.createTempFile("clip", ".txt");
		Clipboard clipboard = new Clipboard("test");
		FileTransferable t = new FileTransferable(file, "application/octet-stream; class=java.io.InputStream", true);
		clipboard.setContents(t, t);

		assertTrue(clipboard.isDataFlavorAvailable(FileTransferable.fileFlavor));
		assertEquals(file, clipboard.getData(FileTransferable.fileFlavor));
		assertEquals(file, ((List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)).get(0));
		InputStream in = (InputStream) t.getTransferData(new DataFlavor("application/octet-stream; class=java.io.InputStream"));
		in.close();

		// another owner takes the clipboard: the file is deleted as asked
		clipboard.setContents(new StringSelection("x"), null);
		// Clipboard delivers the lost-ownership notice through the event queue. An empty
		// invokeAndWait returns only after that notice has run, so the deletion has happened
		// before the check.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertFalse(file.exists());
	}
}
