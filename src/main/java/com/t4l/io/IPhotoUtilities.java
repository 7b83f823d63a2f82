/*
 * Finds the iPhoto album data file under the user's home folder when the class loads. Its use
 * depends on the platform being a Mac and that file existing.
 */
package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/**
 * The user's iPhoto library, which only a Mac has: its album data file,
 * "~/Pictures/iPhoto Library/AlbumData.xml". On other systems it is unavailable.
 */
public class IPhotoUtilities {

	private static final File ALBUM_DATA = new File(System.getProperty("user.home"), "Pictures/iPhoto Library/AlbumData.xml");

	/** @return whether this is a Mac whose user has an iPhoto library. */
	public static boolean isIPhotoAvailable() {
		return OSTricks.usingMac && ALBUM_DATA.isFile();
	}

	/** Prepares the library for use: writes to the log where it is and how large it is. */
	public static void initialize() {
		// File.length() gives 0 when the file is missing, so this logs 0 bytes rather than
		// failing.
		System.out.println("iPhoto library: " + ALBUM_DATA + " (" + ALBUM_DATA.length() + " bytes)");
	}
}
