/*
 * Opens a configured web address in the system browser, and shows an error dialog when the browser
 * cannot be opened. The address comes from a system property that falls back to a built-in
 * default, and the dialog's owner is the window passed once to initialize.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;

/**
 * Pics4Learning, the online library of pictures free for classroom use, which the user browses in
 * the web browser (its address: the system property <code>pics4learning.url</code>, by default
 * http://pics4learning.vendor.example/).
 */
public class Pics4Learning {
	/**
	 * Owner of the error dialog that browse shows; it stays null until initialize has been called.
	 */
	private static Frame frame;

	/** Called once at start: the window that reports problems. */
	public static void initialize(Frame f) {
		frame = f;
	}

	public static String getURL() {
		return System.getProperty("pics4learning.url", "http://pics4learning.vendor.example/");
	}

	/** Opens Pics4Learning in the web browser; reports if it cannot. */
	public static boolean browse() {
		if (OSTricks.openURL(getURL()))
			return true;
		MessageDialog.showErrorDialog(frame, Strings.Get("Pics4Learning.browseError", getURL()));
		return false;
	}
}
