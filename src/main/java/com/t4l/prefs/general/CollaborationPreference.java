/*
 * Reads the collaboration switch from the roaming preferences, and treats a missing preference
 * store or an unset key as on.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceManager;

/**
 * The preference that turns team projects (collaboration) on or off; on unless the user turned
 * it off.
 */
public class CollaborationPreference {

	/** The roaming preference that holds it ("true" or "false"). */
	public static final String ENABLED_KEY = "CollaborationPreference.enabled";

	/** @return whether team projects are on. */
	public static boolean isEnabled() {
		PreferenceManager p = PreferenceManager.roaming;
		// With no roaming store nothing can turn it off, so a null store gives true before any
		// lookup is made.
		return p == null || p.getBoolean(ENABLED_KEY, true);
	}
}
