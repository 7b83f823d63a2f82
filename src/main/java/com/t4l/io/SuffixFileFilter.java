/*
 * A file chooser filter that accepts files by suffix. Suffixes are normalized once to lower case
 * without a leading "." or "*.". The same normalization is applied to each file's suffix before it
 * is compared. The static getSuffixes reads the accepted suffixes from this class,
 * SuffixFilenameFilter or the Swing extension filter.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filter that accepts files by their suffixes (compared ignoring case), and all
 * folders so the user can move through them. The suffix "*" accepts every file.
 */
public class SuffixFileFilter extends FileFilter {

	private final String[] suffixes;
	private final String description;

	/**
	 * @param suffixes the suffixes to accept, with or without a leading "." or "*.".
	 */
	public SuffixFileFilter(String... suffixes) {
		this(suffixes, null);
	}

	/**
	 * @param suffixes the suffixes to accept, with or without a leading "." or "*.".
	 * @param description the text a file chooser shows for this filter, or null for one made
	 *        from the suffixes.
	 */
	public SuffixFileFilter(String[] suffixes, String description) {
		// Each suffix is normalized once here, so later comparisons need no trimming or case
		// folding.
		this.suffixes = new String[suffixes.length];
		for (int i = 0; i < suffixes.length; i++)
			this.suffixes[i] = normalize(suffixes[i]);
		this.description = description;
	}

	/**
	 * Example: " *.JPG " becomes "jpg" and ".Png" becomes "png". Locale.ENGLISH keeps lower-casing
	 * independent of the user's locale.
	 */
	static String normalize(String suffix) {
		String s = suffix.trim();
		if (s.startsWith("*."))
			s = s.substring(2);
		else if (s.startsWith("."))
			s = s.substring(1);
		return s.toLowerCase(Locale.ENGLISH);
	}

	/** @return a copy of the accepted suffixes, in lower case and without dots. */
	public String[] getSuffixes() {
		return suffixes.clone();
	}

	/**
	 * @return the suffixes a filter accepts: those of a SuffixFileFilter, SuffixFilenameFilter
	 *         or FileNameExtensionFilter, or none for any other filter.
	 */
	public static String[] getSuffixes(FileFilter filter) {
		if (filter instanceof SuffixFileFilter)
			return ((SuffixFileFilter) filter).getSuffixes();
		if (filter instanceof SuffixFilenameFilter)
			return ((SuffixFilenameFilter) filter).getSuffixes();
		if (filter instanceof FileNameExtensionFilter)
			return ((FileNameExtensionFilter) filter).getExtensions().clone();
		return new String[0];
	}

	/**
	 * @param extension a suffix, with or without its dot.
	 * @return whether files with this suffix are accepted.
	 */
	public boolean acceptsExtension(String extension) {
		if (extension == null)
			return false;
		String s = normalize(extension);
		for (int i = 0; i < suffixes.length; i++) {
			// A "*" entry accepts any suffix that is not null.
			if (suffixes[i].equals("*") || suffixes[i].equals(s))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File f) {
		// Folders always pass, so the chooser can still open them.
		if (f.isDirectory())
			return true;
		// Checked before the suffix is read, so with "*" even a file without a suffix passes.
		for (int i = 0; i < suffixes.length; i++) {
			if (suffixes[i].equals("*"))
				return true;
		}
		return acceptsExtension(MiscIO.getSuffix(f.getName()));
	}

	@Override
	public String getDescription() {
		if (description != null)
			return description;
		// Example: suffixes {"jpg","png"} give "JPG, PNG". That text is passed to the localized
		// "SuffixFileFilter.Description" string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < suffixes.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(suffixes[i].toUpperCase(Locale.ENGLISH));
		}
		return Strings.Get("SuffixFileFilter.Description", sb.toString());
	}
}
