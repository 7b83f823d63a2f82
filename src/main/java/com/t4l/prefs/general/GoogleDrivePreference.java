/*
 * Reports Google Drive as on only when SystemConfiguration found the Drive folder and, if a
 * roaming store exists, its preference is not set to false.
 */
package com.t4l.prefs.general;

import com.t4l.SystemConfiguration;
import com.t4l.prefs.PreferenceManager;

/**
 * The preference that turns Google Drive on or off. It is on where the user's Google Drive folder
 * exists, unless the user turned it off.
 */
public class GoogleDrivePreference {

	/** The roaming preference that holds it ("true" or "false"). */
	public static final String ENABLED_KEY = "GoogleDrivePreference.enabled";

	/** @return whether Google Drive is on. */
	public static boolean isEnabled() {
		PreferenceManager p = PreferenceManager.roaming;
		// The folder check comes first, so a stored true cannot turn Drive on where the folder is
		// missing.
		return SystemConfiguration.googledrive != null && (p == null || p.getBoolean(ENABLED_KEY, true));
	}
}
