/*
 * Locates the cool shapes folder and holds a global library that initialize replaces. The static
 * field is built when the class loads, so it exists before initialize runs.
 */
package com.t4l.awt;

import com.t4l.io.FileManager;

import java.io.File;

/**
 * The user's library of cool shapes: the snippet and button files in the cool shapes folder.
 */
public class CoolShapes {
	/** The library of the running application (made again by {@link #initialize()}), ready for standalone tools too. */
	public static CoolShapes global = new CoolShapes(findDefaultDirectory());

	public CoolShapes(File directory) {
	}

	/** Makes the global library on the default folder. */
	public static synchronized void initialize() {
		global = new CoolShapes(findDefaultDirectory());
	}

	/**
	 * The "Cool Shapes" folder in the application's folder (or in the shared Tech4Learning folder
	 * before the application's folder is set up), created if missing.
	 */
	public static File findDefaultDirectory() {
		File parent = FileManager.getApplicationFolder();
		// Falls back to FileManager.getT4LFolder when getApplicationFolder returns null.
		File dir = new File(parent == null ? FileManager.getT4LFolder() : parent, "Cool Shapes");
		// A failed creation is only logged; the File is still returned, so it may name a folder
		// that does not exist.
		if (!dir.exists() && !dir.mkdirs())
			System.err.println("CoolShapes: could not create \"" + dir.getAbsolutePath() + "\"");
		return dir;
	}

	/** Called when a file is saved in the folder; the library keeps no list of its files to read again. */
	public synchronized void updateFiles() {
	}
}
