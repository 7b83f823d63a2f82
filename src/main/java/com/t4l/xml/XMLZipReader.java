/*
 * Drives the reading of a zipped document. read opens the file or uses the given stream, and
 * counts its bytes through XMLZipInputStream. It hands every non-directory entry to the subclass's
 * readEntry, checking for cancellation before each entry and reporting progress after it.
 * Subclasses fill documentReader, foundXMLFileYet and resourceMap while reading entries, and read
 * fails at the end if no entry set foundXMLFileYet. An instance can be read only once because its
 * source is consumed.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zipped document: a subclass is handed each entry in turn, finds the document's XML
 * among them and keeps the other entries as resources. The task, if any, shows the progress
 * through the zip data.
 */
public abstract class XMLZipReader implements XMLReader {
	/** The zip file, or null when reading from a stream or URL. */
	protected final File file;
	/** Entries not to unpack: names, or names without suffix; "*" first skips all. */
	protected final String[] ignorableEntries;
	/** The resources unpacked, by entry name. */
	protected final Map<String, URL> resourceMap = new HashMap<String, URL>();
	/** The reader of the document's XML, once the entry holding it was read. */
	protected StaxDocumentReader documentReader;
	/** Whether the entry holding the document's XML was read. */
	protected boolean foundXMLFileYet = false;

	protected final TaskDescription task;
	protected final Cancellable cancellable;
	/**
	 * Set by the stream and URL constructors. The file constructor leaves it null, and read opens
	 * the file instead.
	 */
	private InputStream source;
	/**
	 * The byte count that progress is measured against. Zero or less means no progress is
	 * reported.
	 */
	private final long size;
	private boolean read = false;

	/**
	 * @param indeterminate whether the task shows no measured progress.
	 */
	public XMLZipReader(File file, TaskDescription task, String[] ignorableEntries, boolean indeterminate,
			Cancellable cancellable) throws IOException {
		this.file = checkFile(file);
		this.task = task;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		// Taken from the file itself, so progress for a file is measured against its exact length.
		this.size = file.length();
		if (task != null) {
			task.setIndeterminate(indeterminate);
		}
	}

	/**
	 * @param estimatedSize the expected number of bytes, or -1 if not known.
	 */
	public XMLZipReader(InputStream in, long estimatedSize, TaskDescription task, String[] ignorableEntries,
			Cancellable cancellable) throws IOException {
		this.file = null;
		this.source = in;
		this.size = estimatedSize;
		this.task = task;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		// With no known size there is nothing to measure progress against.
		if (task != null && estimatedSize <= 0) {
			task.setIndeterminate(true);
		}
	}

	/**
	 * @param estimatedSize the expected number of bytes, or -1 to ask the server.
	 */
	public XMLZipReader(AuthenticatingURL url, long estimatedSize, TaskDescription task, String[] ignorableEntries,
			Cancellable cancellable) throws Exception {
		this.file = null;
		java.net.URLConnection connection = url.openConnection();
		// getContentLength gives -1 when the server sends no length, which makes the task
		// indeterminate below.
		if (estimatedSize <= 0) {
			estimatedSize = connection.getContentLength();
		}
		// The connection is opened here in the constructor, so connection failures are thrown at
		// construction, before read.
		this.source = connection.getInputStream();
		this.size = estimatedSize;
		this.task = task;
		this.ignorableEntries = ignorableEntries;
		this.cancellable = cancellable;
		if (task != null && estimatedSize <= 0) {
			task.setIndeterminate(true);
		}
	}

	/** Checks that the file can be read, and returns it. */
	protected static File checkFile(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException();
		}
		// isFile is false both for a directory and for a missing path; both are reported as
		// FileNotFoundException.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		if (!file.canRead()) {
			throw new IOException("The file \"" + file.getAbsolutePath() + "\" cannot be read.");
		}
		return file;
	}

	/**
	 * Reads one entry (the stream ends at the end of the entry; closing it does nothing).
	 */
	protected abstract void readEntry(ZipEntry entry, InputStream in) throws IOException;

	/**
	 * Reads all entries. Throws an IOException if none held the document's XML.
	 */
	public void read() throws IOException {
		// A second call fails because the source was consumed by the first.
		if (read) {
			throw new IllegalStateException("This reader was already read.");
		}
		read = true;
		final InputStream raw = file != null ? new FileInputStream(file) : source;
		final XMLZipInputStream counted = new XMLZipInputStream(raw);
		ZipInputStream zipIn = new ZipInputStream(counted);
		try {
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				checkCancellation();
				if (!entry.isDirectory()) {
					// The wrapper ignores close, so readEntry cannot end the zip stream before the
					// remaining entries are read. The zip stream itself ends each read at the end
					// of the current entry.
					readEntry(entry, new FilterInputStream(zipIn) {
						public void close() {
						}
					});
				}
				// Skips whatever readEntry left unread, so the next getNextEntry starts at the
				// following entry.
				zipIn.closeEntry();
				// The position counts compressed bytes taken from the source, which is the same
				// measure as size.
				updateProgress(counted.getPosition());
			}
		} finally {
			// Closing the zip stream also closes the counted stream and the source under it,
			// including a stream the caller passed in.
			zipIn.close();
		}
		if (!foundXMLFileYet) {
			throw new IOException("The file holds no document.");
		}
	}

	private void checkCancellation() {
		if (task != null) {
			task.checkCancellation();
		}
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	private void updateProgress(long position) {
		if (task == null || task.isIndeterminate() || size <= 0) {
			return;
		}
		double fraction = Math.min(1, ((double) position) / size);
		// Example: minimum 0, maximum 100, size 1000 and position 250 give fraction 0.25 and
		// progress 25. Math.min caps the fraction at 1 when an estimated size was too small.
		task.setProgress(task.getMinimum() + (int) ((task.getMaximum() - task.getMinimum()) * fraction));
	}

	public StaxDocumentReader getDocumentReader() {
		return documentReader;
	}

	public Map<String, URL> getResourceMap() {
		return resourceMap;
	}

	/** The zip file, or null when reading from a stream or URL. */
	public File getFile() {
		return file;
	}
}
