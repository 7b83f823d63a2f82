/*
 * Loads the native library when the class initializes, and only on Windows. A load failure is
 * logged instead of thrown, so the class still initializes and the natives simply stay unlinked.
 * Callers are meant to test isWebcamLinked first, then open the webcam before asking its frame
 * size or reading frames, and close it afterwards.
 */
package com.t4l.util.jni;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;

/**
 * The bridge to Windows' own functions. The webcam members are natives of the WinJNI library,
 * loaded on Windows; elsewhere they are linked only when the JVM was given a library holding them
 * (see {@link #isWebcamLinked()}). The recent-documents member answers plainly.
 */
public class WinJNI {

	static {
		if (OSTricks.usingWindows) {
			try {
				System.loadLibrary("WinJNI");
			} catch (Throwable t) {
				// Throwable is caught because an error escaping a static initializer would become
				// ExceptionInInitializerError, and every later use of the class would then fail
				// with NoClassDefFoundError.
				ErrorManager.println(t);
			}
		}
	}

	/**
	 * Adds a document to Windows' list of recent documents.
	 *
	 * @return whether it was added: never without the Windows library.
	 */
	public static boolean addToRecentFiles(String path) {
		// The path is ignored; this always reports that nothing was added.
		return false;
	}

	/** Whether the webcam natives below are linked into this JVM. */
	public static boolean isWebcamLinked() {
		try {
			// This call is made only for the UnsatisfiedLinkError it throws when the natives are
			// not linked; its result is discarded.
			getImageWidth();
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}

	/**
	 * Opens the webcam for frames of a size (-1 x -1 for the camera's own size).
	 *
	 * @return -1 if it could not be opened at that size.
	 */
	public static native int openWebcam(int width, int height);

	/** The width of the frames of the open webcam. */
	public static native int getImageWidth();

	/** The height of the frames of the open webcam. */
	public static native int getImageHeight();

	/**
	 * Waits for the next frame and copies it into the buffer: 3 bytes (red, green, blue) per
	 * pixel, row by row.
	 *
	 * @return 0, or another value when no frame came (the webcam was unplugged).
	 */
	public static native int readWebcamFrame(byte[] buffer);

	public static native void closeWebcam();

	/** Shows the webcam driver's settings dialog (the webcam is closed meanwhile). */
	public static native void showVideoSourceDialog();
}
