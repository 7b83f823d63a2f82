/*
 * Probes once whether a QuickTime for Java session opens, and caches the answer for all callers.
 */
package com.t4l.qt;

/**
 * Answers whether QuickTime for Java is present. Its classes are only ever reached by reflection,
 * so this code runs whether or not QuickTime is installed.
 */
public class QTMiddleMan {
	private static Boolean working;

	/**
	 * True when quicktime.QTSession loads and its session opens. The answer is found once and
	 * kept.
	 */
	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			try {
				Class.forName("quicktime.QTSession").getMethod("open").invoke(null);
				working = Boolean.TRUE;
			} catch (Throwable t) {
				working = Boolean.FALSE;
			}
		}
		return working.booleanValue();
	}
}
