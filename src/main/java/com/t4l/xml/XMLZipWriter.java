/*
 * Saves a document as a zip. write() creates a temporary file in the destination's directory and
 * fills it through write(OutputStream): the XML entry first, then the resources that writeXML
 * registered with the ResourceManager, then the preview PNGs. The temporary file then takes the
 * destination's place. Cancellation is checked between these stages, and any exception,
 * cancellation included, deletes the temporary file.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.doc.MetaInfo;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a document into a zip file: the XML as "document.xml", then each resource the XML
 * names as an entry of that name, then the preview images ("preview.png" for the first).
 * The file is first written beside the destination and then put in its place, so a failed
 * save leaves the old file as it was.
 */
public class XMLZipWriter implements Runnable {
	/** The entry that holds the XML. */
	public static final String DOCUMENT_ENTRY = "document.xml";
	/** The entry that holds the first preview. */
	public static final String PREVIEW_ENTRY = "preview.png";

	private final File dest;
	private final XMLDocumentWrapper document;
	private final MetaInfo.EmbeddedPreviews previews;
	private TaskDescription task;

	public XMLZipWriter(File dest, XMLDocumentWrapper document, MetaInfo.EmbeddedPreviews previews) {
		this.dest = dest;
		this.document = document;
		// A null previews setting is stored as NONE, so later checks never deal with null.
		this.previews = previews == null ? MetaInfo.EmbeddedPreviews.NONE : previews;
	}

	/** Sets the task that is asked about cancellation while writing. */
	public void setTaskDescription(TaskDescription task) {
		this.task = task;
	}

	/** Writes the file; a failure is thrown as a RuntimeException. */
	public void run() {
		try {
			write();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes the file. */
	public void write() throws IOException {
		// The temporary file goes in the destination's own directory, so the final rename stays
		// within that directory.
		File parent = dest.getAbsoluteFile().getParentFile();
		File temp = File.createTempFile("saving", ".tmp", parent);
		boolean done = false;
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
			try {
				write(out);
			} finally {
				out.close();
			}
			// An existing destination is deleted first so the temporary file can take its name.
			if (dest.exists() && !dest.delete()) {
				throw new IOException("The file \"" + dest.getAbsolutePath() + "\" cannot be replaced.");
			}
			if (!temp.renameTo(dest)) {
				throw new IOException("The file \"" + dest.getAbsolutePath() + "\" cannot be written.");
			}
			done = true;
		} finally {
			// done is set only after the rename succeeds, so any exception along the way removes
			// the temporary file.
			if (!done) {
				temp.delete();
			}
		}
	}

	/** Writes the zip data to a stream (which is finished but not closed). */
	public void write(OutputStream out) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(out);
		ResourceManager resources = new ResourceManager();
		// Both fixed entry names are reserved before the XML can register any resource.
		resources.reserveName(DOCUMENT_ENTRY);
		resources.reserveName(PREVIEW_ENTRY);

		zipOut.putNextEntry(new ZipEntry(DOCUMENT_ENTRY));
		try {
			// The XML writer writes straight into the open document entry. Closing it below does
			// not close zipOut, which the later entries still need.
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(zipOut, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			document.writeXML(xml, resources);
			xml.writeEndDocument();
			xml.flush();
			xml.close();
		} catch (XMLStreamException e) {
			// Wrapped so that callers only deal with IOException, with the original kept as the
			// cause.
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
		zipOut.closeEntry();
		checkCancellation();

		// Resources come after the XML because they are collected while the XML is written.
		resources.writeResources(zipOut);
		checkCancellation();

		List<BufferedImage> images = createPreviews();
		for (int i = 0; i < images.size(); i++) {
			// The entries are named preview.png, then preview-2.png, preview-3.png and so on.
			zipOut.putNextEntry(new ZipEntry(i == 0 ? PREVIEW_ENTRY : "preview-" + (i + 1) + ".png"));
			ImageIO.write(images.get(i), "png", zipOut);
			zipOut.closeEntry();
		}
		// finish rather than close, so the caller's stream stays open; write() closes it itself.
		zipOut.finish();
	}

	private List<BufferedImage> createPreviews() {
		List<BufferedImage> list = new ArrayList<BufferedImage>();
		if (previews != MetaInfo.EmbeddedPreviews.NONE) {
			addPreviews(document.getNode(), list);
		}
		return list;
	}

	/**
	 * Walks the tree depth first, parent before children. With FIRST_CANVAS it stops at the first
	 * preview found; any other mode collects them all. Example: a root without a preview and
	 * children A and B that both give one yields [A] with FIRST_CANVAS and [A, B] otherwise.
	 */
	private void addPreviews(DocumentNode node, List<BufferedImage> list) {
		BufferedImage bi = node.createPreview();
		if (bi != null) {
			list.add(bi);
			if (previews == MetaInfo.EmbeddedPreviews.FIRST_CANVAS) {
				return;
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			// Checked before each child because a preview found inside an earlier child's subtree
			// must stop this loop too.
			if (previews == MetaInfo.EmbeddedPreviews.FIRST_CANVAS && list.size() > 0) {
				return;
			}
			addPreviews(node.getChildAt(i), list);
		}
	}

	private void checkCancellation() {
		if (task != null && task.isCancelled()) {
			throw new UserCancelledException();
		}
	}
}
