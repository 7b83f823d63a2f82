/*
 * Wraps File with a stricter existence test. Besides File.exists, a thorough check requires a
 * directory to be listable and the file's own name to appear in its parent's listing. The static
 * helpers build a BetterFile from a path or from an existing File.
 */
package com.t4l.io;

import java.io.File;

/**
 * A file that can check more thoroughly whether it exists. A removed volume or disconnected
 * network share can leave <code>File.exists()</code> answering true for a while;
 * {@link #exists(boolean)} also asks the folder above for the file.
 */
public class BetterFile extends File {

	private static final long serialVersionUID = 1L;

	public BetterFile(String path) {
		super(path);
	}

	/** @return the file itself if it is a BetterFile, else a BetterFile for the same path. */
	public static BetterFile getBetterFile(File file) {
		if (file instanceof BetterFile)
			return (BetterFile) file;
		return new BetterFile(file.getPath());
	}

	/** @return whether a file exists at the path, checked thoroughly. */
	public static boolean exists(String path) {
		return new BetterFile(path).exists(true);
	}

	/**
	 * @param thorough if false this is <code>exists()</code>; if true the file must also be
	 *        listed by its folder, and a folder must be readable as one (a volume root must be
	 *        readable).
	 */
	public boolean exists(boolean thorough) {
		if (!exists())
			return false;
		if (!thorough)
			return true;
		// A directory whose contents cannot be listed counts as absent.
		if (isDirectory() && list() == null)
			return false;
		File parent = getAbsoluteFile().getParentFile();
		if (parent == null)
			return true; // a root
		// A parent folder that cannot be listed also makes the file count as absent.
		String[] names = parent.list();
		if (names == null)
			return false;
		String name = getAbsoluteFile().getName();
		// Names are compared exactly, so case must match: a parent listing A.txt does not confirm
		// a.txt.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name))
				return true;
		}
		return false;
	}
}
