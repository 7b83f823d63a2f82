/*
 * Writes a node tree to a zip file through XMLZipWriter, wrapping the root with the file's base
 * name and absolute path, while holding the document's lock.
 */
package com.t4l.doc.swing;

import com.t4l.doc.MetaInfo;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.io.File;
import java.io.IOException;

/**
 * Saves a tree of nodes as a document file: a zip of its XML, the resources it refers to and
 * (if asked) a preview image. {@link DocumentParser} opens such files.
 */
public class DocumentWriter {

	/**
	 * Writes the document. The document lock is held while the tree is written.
	 *
	 * @param dest the file to write (replaced if it exists).
	 * @param task asked about cancellation; may be null. It is not finished here.
	 * @param root the root of the tree.
	 * @param embedPreview whether a preview image is stored.
	 */
	public void write(File dest, TaskDescription task, DocumentNode root, boolean embedPreview) throws IOException {
		if (task != null) {
			// Cancellation is checked once, before anything is written.
			task.checkCancellation();
			task.setIndeterminate(true);
		}
		// The stored name is the destination's name with its suffix removed by MiscIO.
		String name = MiscIO.getFileNameWithoutSuffix(dest.getName());
		XMLDocumentWrapper wrapper = new XMLDocumentWrapper(root, name, dest.getAbsolutePath());
		// A preview means only the first canvas's preview; ALL_CANVASES is never chosen here.
		XMLZipWriter writer = new XMLZipWriter(dest, wrapper, embedPreview ? MetaInfo.EmbeddedPreviews.FIRST_CANVAS
				: MetaInfo.EmbeddedPreviews.NONE);
		writer.setTaskDescription(task);
		java.util.concurrent.locks.Lock lock = root.getDocument().getDocumentLock();
		// Held for the whole write, so changes through the same lock wait until it is done; the
		// finally releases it even if writing fails.
		lock.lock();
		try {
			writer.write();
		} finally {
			lock.unlock();
		}
	}
}
