/*
 * Matches files against one normalized suffix and serves Swing choosers, AWT dialogs and java.io
 * listings through a single accept(File), which the name-based accept also uses. The constructor
 * checks the folder policy and normalizes the suffix. accept lets folders through first when the
 * policy allows, then compares the file's lower-cased suffix with each stored one. getDescription
 * shows the stored suffixes in upper case.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files by their suffix (compared ignoring case). It serves both as a
 * <code>FilenameFilter</code> (for example for an AWT <code>FileDialog</code>) and as a Swing
 * file chooser filter. Whether folders are accepted is set by a policy.
 */
public class SuffixFilenameFilter extends FileFilter implements FilenameFilter, java.io.FileFilter {

	/** Folders are accepted only when their names end with the suffix. */
	public static final int REJECT_DIRECTORIES = 0;
	/** Every folder is accepted. */
	public static final int ACCEPT_DIRECTORIES = 1;

	private final String[] suffixes;
	private final int directoryPolicy;

	/** A filter for one suffix that does not accept folders. */
	public SuffixFilenameFilter(String suffix) {
		this(suffix, REJECT_DIRECTORIES);
	}

	/**
	 * @param suffix the suffix to accept, with or without its dot.
	 * @param directoryPolicy {@link #REJECT_DIRECTORIES} or {@link #ACCEPT_DIRECTORIES}.
	 */
	public SuffixFilenameFilter(String suffix, int directoryPolicy) {
		// Any value other than the two constants is refused here, so accept only ever sees one of
		// them.
		if (directoryPolicy != REJECT_DIRECTORIES && directoryPolicy != ACCEPT_DIRECTORIES)
			throw new IllegalArgumentException("unknown directory policy: " + directoryPolicy);
		this.suffixes = new String[] { SuffixFileFilter.normalize(suffix) };
		this.directoryPolicy = directoryPolicy;
	}

	/** @return a copy of the accepted suffixes, in lower case and without dots. */
	public String[] getSuffixes() {
		return suffixes.clone();
	}

	public boolean accept(File dir, String name) {
		return accept(new File(dir, name));
	}

	@Override
	public boolean accept(File f) {
		// Under REJECT_DIRECTORIES a folder falls through to the same suffix test as a file.
		if (directoryPolicy == ACCEPT_DIRECTORIES && f.isDirectory())
			return true;
		// Lower-casing with the English locale keeps the comparison free of locale-specific case
		// rules, such as the Turkish dotless i.
		String suffix = MiscIO.getSuffix(f.getName()).toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < suffixes.length; i++) {
			if (suffixes[i].equals(suffix))
				return true;
		}
		return false;
	}

	@Override
	public String getDescription() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < suffixes.length; i++) {
			if (i > 0)
				sb.append(", ");
			// For the suffix "png" the joined text is "PNG"; several suffixes would give "PNG,
			// JPG", which becomes the argument of the localized description.
			sb.append(suffixes[i].toUpperCase(Locale.ENGLISH));
		}
		return Strings.Get("SuffixFileFilter.Description", sb.toString());
	}
}
