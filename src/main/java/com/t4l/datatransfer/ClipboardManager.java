/*
 * Hands the whole program one lazily chosen clipboard, which is cached in a static field on first
 * use so every caller shares it. Files are put on it singly, wrapped as FileTransferable. Reading
 * tries a fixed order of flavors and returns the first one the contents support.
 */
package com.t4l.datatransfer;

import com.t4l.io.FileManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Collections;

/**
 * Puts files on the clipboard (as a {@link FileTransferable}) and reads back what the clipboard
 * holds. The system clipboard is used; where there is none (a headless start) the program keeps
 * a clipboard of its own.
 */
public class ClipboardManager {
	private static Clipboard clipboard;

	/** The system clipboard, or the program's own where there is none. */
	public static synchronized Clipboard getClipboard() {
		// The clipboard is created on the first call only; the method is synchronized, so two
		// threads can't each create one.
		if (clipboard == null) {
			try {
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			} catch (Exception e) {
				// getSystemClipboard throws in a headless environment, so the fallback is a local
				// clipboard that lives only inside this program.
				clipboard = new Clipboard("t4l");
			}
		}
		return clipboard;
	}

	/**
	 * Puts a file on the clipboard; nothing happens for null. A temporary file is deleted when it
	 * leaves the clipboard.
	 */
	public static void postClipboardContents(File file) {
		if (file == null)
			return;
		FileTransferable t = new FileTransferable(file, "application/octet-stream; class=java.io.InputStream",
				FileManager.isTempFile(file));
		// The transferable is passed as its own owner, so it is told through the ClipboardOwner
		// callback when other contents replace it.
		getClipboard().setContents(t, t);
	}

	/**
	 * What the clipboard holds: a list of files, else a text, else an image; null if it is empty
	 * or holds something else.
	 */
	public static Object getClipboardContents() {
		Transferable t = getClipboard().getContents(null);
		if (t == null)
			return null;
		try {
			if (t.isDataFlavorSupported(FileTransferable.fileFlavor))
				return Collections.singletonList(t.getTransferData(FileTransferable.fileFlavor));
			for (DataFlavor f : new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor, DataFlavor.imageFlavor })
				if (t.isDataFlavorSupported(f))
					return t.getTransferData(f);
		} catch (Exception e) {
			// A failure while reading is printed and then treated like an empty clipboard.
			System.err.println("ClipboardManager: " + e);
		}
		return null;
	}
}
