/*
 * Reads the contextual menu switch, and treats a missing roaming store or an unset key as on.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

/**
 * The option that turns contextual (right-click) menus on or off; on unless the user turned it off.
 */
public class ContextMenusActiveOption {

	/** The roaming preference that holds it ("true" or "false"). */
	public static final String KEY = "ContextMenusActiveOption.active";

	/** @return whether contextual menus are shown. */
	public static boolean isActive() {
		// No store means no saved choice, so the default of on applies.
		return PreferenceManager.roaming == null || PreferenceManager.roaming.getBoolean(KEY, true);
	}
}
