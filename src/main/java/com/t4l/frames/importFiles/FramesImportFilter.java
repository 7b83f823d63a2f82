/*
 * Builds one suffix list from the animation filter, the Tech4Learning document filter, every
 * suffix the installed ImageIO readers accept, and swf; the animation filter is also passed to the
 * superclass on its own.
 */
package com.t4l.frames.importFiles;

import com.t4l.Tech4Learning;
import com.t4l.importFiles.ImportFilter;
import com.t4l.util.Strings;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The files Frames imports pages from: animations (whose canvases are listed), other
 * Tech4Learning documents, pictures and Flash files.
 */
public class FramesImportFilter extends ImportFilter {

	public FramesImportFilter() {
		super(getAllSuffixes(), Tech4Learning.getFRVBDFileFilter(), Strings.Get("FramesImportFilter.description"));
	}

	/**
	 * A LinkedHashSet keeps first-seen order and drops suffixes shared by two sources; ImageIO
	 * suffixes are lowercased so an upper-case form such as "JPG" merges with "jpg".
	 */
	private static String[] getAllSuffixes() {
		Set<String> s = new LinkedHashSet<String>();
		for (String suffix : Tech4Learning.getFRVBDFileFilter().getSuffixes())
			s.add(suffix);
		for (String suffix : Tech4Learning.getTech4LearningFileFilter().getSuffixes())
			s.add(suffix);
		for (String suffix : ImageIO.getReaderFileSuffixes())
			s.add(suffix.toLowerCase());
		s.add("swf");
		return s.toArray(new String[s.size()]);
	}
}
