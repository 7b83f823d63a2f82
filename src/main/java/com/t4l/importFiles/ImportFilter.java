/*
 * Extends the suffix filter used in the file chooser with a second filter. That second filter
 * decides which accepted files are parsed as multi-page documents rather than read as single
 * pages.
 */
package com.t4l.importFiles;

import com.t4l.io.SuffixFileFilter;

import java.io.File;

/**
 * The files a page importer takes (by suffix), and which of them are documents whose pages are
 * listed one by one; any other file is imported as one page.
 */
public class ImportFilter extends SuffixFileFilter {
	private final SuffixFileFilter documents;

	/**
	 * @param suffixes the suffixes of all the files taken.
	 * @param documents the documents among them.
	 */
	public ImportFilter(String[] suffixes, SuffixFileFilter documents, String description) {
		super(suffixes, description);
		this.documents = documents;
	}

	/** Whether the file is a document whose pages are listed. */
	public boolean isDocument(File f) {
		// Folders and missing paths are never documents, whatever their suffix.
		return f.isFile() && documents.accept(f);
	}
}
