/*
 * Keeps bookmarks as plain paths: a bookmark string and its path are the same text. access checks
 * that the file exists and records the path in a shared set, and releaseBookmarkForFile removes it
 * again. The static helpers convert between paths and stored strings.
 */
package com.t4l.mac.jni;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A bookmark that lets a sandboxed program reach a file the user chose, in a later run too. On
 * the Mac it is a security-scoped bookmark; on this system the bookmark of a file is its absolute
 * path, and resolving it gives the path back while the file exists.
 */
public class SecurityScopedBookmark {
	/** The paths being accessed. */
	private static final Set<String> accessed = Collections.synchronizedSet(new HashSet<String>());
	private final String path;

	/**
	 * @param bookmark a bookmark (from {@link #getSSBookmark()}) or a path.
	 * @param isBookmark whether it is a bookmark; on this system the two are the same text.
	 */
	public SecurityScopedBookmark(String bookmark, boolean isBookmark) {
		// Either form is stored exactly as given, without being made absolute, whereas getBookmark
		// always passes an absolute path.
		path = bookmark;
	}

	/** @return the bookmark of a file. */
	public static SecurityScopedBookmark getBookmark(String path) {
		return new SecurityScopedBookmark(new File(path).getAbsolutePath(), false);
	}

	/** @return the text to store the bookmark as. */
	public String getSSBookmark() {
		return path;
	}

	/** Starts accessing the file. @return its path, or null if it can't be reached. */
	public String access() {
		// Only an existing file is recorded. A bookmark of a deleted file gives null and adds
		// nothing.
		if (!new File(path).exists())
			return null;
		accessed.add(path);
		return path;
	}

	/** Stops accessing a file (null is ignored). */
	public static void releaseBookmarkForFile(String path) {
		if (path != null)
			accessed.remove(new File(path).getAbsolutePath());
	}

	/** @return the path a stored bookmark resolves to, or null (also for null). */
	public static String resolveBookmarkString(String bookmark) {
		return bookmark == null ? null : new SecurityScopedBookmark(bookmark, true).access();
	}

	/** @return the text to store a file's bookmark as. */
	public static String getBookmarkString(String path) {
		return getBookmark(path).getSSBookmark();
	}
}
