/*
 * Finds the iTunes library file under the user's home folder when the class loads. Its use depends
 * on the platform being a Mac and that file existing.
 */
package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/**
 * The user's iTunes library, as a Mac keeps it: "~/Music/iTunes/iTunes Music Library.xml". On
 * other systems it is unavailable.
 */
public class ITunesUtilities {

	private static final File LIBRARY = new File(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml");

	/** @return whether this is a Mac whose user has an iTunes library. */
	public static boolean isITunesAvailable() {
		return OSTricks.usingMac && LIBRARY.isFile();
	}

	/** Prepares the library for use: writes to the log where it is and how large it is. */
	public static void initialize() {
		// File.length() gives 0 for a missing file, so this logs 0 bytes rather than failing.
		System.out.println("iTunes library: " + LIBRARY + " (" + LIBRARY.length() + " bytes)");
	}
}
