package com.t4l;

import com.t4l.io.FileManager;

import java.io.File;

/**
 * The running Tech4Learning application. So far this holds only what the debugging tools ask
 * of it: the application's name.
 */
public class Application {

	/**
	 * @return the name of the running application: the name that
	 *         {@link FileManager#initialize(String)} was given (the name of the application's
	 *         own folder), or null before FileManager is initialized.
	 */
	public static String getApplicationName() {
		File folder = FileManager.getApplicationFolder();
		return folder == null ? null : folder.getName();
	}
}
