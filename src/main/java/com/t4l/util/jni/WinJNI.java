package com.t4l.util.jni;

/**
 * The bridge to Windows' own functions, a JNI library on Windows. This build holds no such
 * library and loads none: each call answers plainly.
 */
public class WinJNI {

	/**
	 * Adds a document to Windows' list of recent documents.
	 *
	 * @return whether it was added: never without the Windows library.
	 */
	public static boolean addToRecentFiles(String path) {
		return false;
	}
}
