/*
 * Reports whether JavaFX may be used. It checks once by loading a platform class and caches the
 * answer. When the ignore flag is set it returns false at once without loading anything.
 */
package com.t4l.jfx;

/**
 * Answers whether JavaFX can be used. Its classes are only reached by reflection, so this code
 * runs whether or not JavaFX is installed. An application can choose to ignore JavaFX.
 */
public class JFXMiddleMan {
	private static Boolean available;
	private static volatile boolean ignore = false;

	/**
	 * @param b true to act as if JavaFX were not installed.
	 */
	public static void setIgnoreJFX(boolean b) {
		ignore = b;
	}

	/**
	 * @return true if JavaFX is not ignored and its classes load.
	 */
	public static synchronized boolean isJavaFXWorking() {
		if (ignore)
			return false;
		if (available == null) {
			try {
				Class.forName("javafx.application.Platform");
				available = Boolean.TRUE;
			} catch (Throwable t) {
				available = Boolean.FALSE;
			}
		}
		return available.booleanValue();
	}
}
