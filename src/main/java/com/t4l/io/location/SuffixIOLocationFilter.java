/*
 * Decides for each location in a fixed order: hidden names first, then folders, then the suffix of
 * the name or of a project's extension.
 */
package com.t4l.io.location;

import com.t4l.io.location.cloud.K12ShareProjectLocation;

/**
 * Keeps the locations whose name ends with one of some suffixes (for a K12Share project, whose
 * name has none, its extension), and folders if asked to.
 */
public class SuffixIOLocationFilter implements IOLocationFilter {
	private final String[] suffixes;
	private final boolean acceptDirectories;
	private final boolean acceptHidden;

	/**
	 * @param suffixes the suffixes without their dot, such as "frames"; case is ignored.
	 * @param acceptDirectories whether to keep folders.
	 * @param acceptHidden whether to keep locations whose name starts with a dot.
	 */
	public SuffixIOLocationFilter(String[] suffixes, boolean acceptDirectories, boolean acceptHidden) {
		this.suffixes = suffixes;
		this.acceptDirectories = acceptDirectories;
		this.acceptHidden = acceptHidden;
	}

	public String[] getSuffixes() {
		return suffixes;
	}

	public IOLocation filter(IOLocation loc) {
		// Hidden names are dropped before the folder check, so this applies to folders too.
		if (!acceptHidden && loc.getName().startsWith("."))
			return null;
		boolean project = loc instanceof K12ShareProjectLocation;
		// A project reports itself as a folder but is filtered like a document.
		if (loc.isDirectory() && !project)
			return acceptDirectories ? loc : null;
		// A project with extension "frames.mov" is tested as ".frames.mov", which the suffix "mov"
		// or "frames.mov" matches but "frames" does not.
		String name = (project ? "." + ((K12ShareProjectLocation) loc).getExtension() : loc.getName()).toLowerCase();
		for (int i = 0; i < suffixes.length; i++) {
			if (name.endsWith("." + suffixes[i].toLowerCase()))
				return loc;
		}
		return null;
	}
}
