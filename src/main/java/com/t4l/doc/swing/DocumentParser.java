/*
 * Reads a document zip through XMLZipSaxReader and builds the node tree with the parse context's
 * node factory from the streaming XML reader. If isResolvingFiles is true, it then walks the tree
 * and repoints missing local files to files of the same name beside the document. The XML reader
 * is closed on every path, and the task is finished only when the caller asks.
 */
package com.t4l.doc.swing;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipSaxReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Opens a document file (as {@link DocumentWriter} writes it) into a tree of nodes: the zip is
 * unpacked (its resources to temporary files), and the nodes are made from the XML by the
 * default node factory (see {@link DocumentNodeParseContext#getDefaultNodeFactory()}).
 */
public class DocumentParser {

	/** Entries of a document file that are not unpacked. */
	private static final String[] IGNORABLE_ENTRIES = new String[] { "preview" };

	/**
	 * Opens a document.
	 *
	 * @param host the window the document opens in; may be null.
	 * @param file the document file.
	 * @param td shows progress and is asked about cancellation; warnings go to it. May be null.
	 * @param revert whether the document is opened again to replace its open copy.
	 * @param shouldFinishMonitor whether the task is finished once the document is read.
	 * @return the root of the document.
	 */
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription td, boolean revert,
			boolean shouldFinishMonitor) throws Exception {
		XMLZipSaxReader zipReader = new XMLZipSaxReader(file, td, false, IGNORABLE_ENTRIES, td);
		// Unpacks the zip before any node is made; the document reader and resource map are
		// fetched only after this.
		zipReader.read();
		StaxDocumentReader reader = zipReader.getDocumentReader();
		try {
			// The file's URI and the resource map that the zip reader built form the context the
			// nodes are parsed with; td also collects warnings.
			DocumentNodeParseContext context = new DocumentNodeParseContext(file.toURI().toString(),
					zipReader.getResourceMap());
			context.setWarningContainer(td);
			DocumentNode root = context.getNodeFactory().createNode(reader, context, true, td);
			// A file whose XML yields no root node is reported as an IOException.
			if (root == null) {
				throw new IOException("The file \"" + file.getName() + "\" holds no document.");
			}
			if (isResolvingFiles()) {
				resolveFiles(root, file.getAbsoluteFile().getParentFile());
			}
			// The task is left unfinished when the caller finishes it itself.
			if (td != null && shouldFinishMonitor) {
				td.finish();
			}
			return root;
		} finally {
			reader.close();
		}
	}

	/**
	 * Whether, once a document is read, values that name local files which no longer exist are
	 * pointed to files of the same name in the document's folder, where there are such files.
	 */
	public boolean isResolvingFiles() {
		return true;
	}

	private void resolveFiles(DocumentNode node, File folder) {
		// Only values that are a File or a URL are checked; URLs that DocumentNodeUtils.toFile
		// does not turn into a file are skipped.
		for (Map.Entry<String, Object> entry : node.getValues().entrySet()) {
			Object value = entry.getValue();
			File missing = null;
			if (value instanceof File) {
				missing = (File) value;
			} else if (value instanceof URL) {
				missing = DocumentNodeUtils.toFile((URL) value);
			}
			if (missing == null || missing.exists()) {
				continue;
			}
			// Matched by name alone: a missing /old/pics/cat.png becomes cat.png in the document's
			// folder, if that is a regular file.
			File found = new File(folder, missing.getName());
			if (!found.isFile()) {
				continue;
			}
			// The new value keeps the old value's type: a File stays a File, and a URL becomes the
			// found file's URL.
			if (value instanceof File) {
				node.setValue(entry.getKey(), found);
			} else {
				try {
					node.setValue(entry.getKey(), found.toURI().toURL());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Recurses into every child with the same folder, so the whole tree is checked.
		for (int i = 0; i < node.getChildCount(); i++) {
			resolveFiles(node.getChildAt(i), folder);
		}
	}
}
