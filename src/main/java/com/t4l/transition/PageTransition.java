/*
 * Gives the default duration of page transitions, read from the roaming preferences when they are
 * available.
 */
package com.t4l.transition;

import com.t4l.prefs.PreferenceManager;

/**
 * The transition between two pages (or frames): a {@link Transition}, one of its options and a
 * duration.
 */
public class PageTransition {
	private PageTransition() {
	}

	/** The duration in seconds of a transition whose page sets none: a preference, 1 by default. */
	public static double getDefaultDuration() {
		PreferenceManager prefs = PreferenceManager.roaming;
		// Until the roaming preferences exist, the default is 1 second.
		return prefs == null ? 1 : prefs.getFloat("PageTransition.defaultDuration", 1f);
	}
}
