/*
 * Names a tab of the preferences dialog, with its title looked up through a LocalizedString from a
 * key in the given strings.
 */
package com.t4l.prefs;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

/**
 * A named group of {@link Preference}s: the preferences dialog shows each group on a tab of its own.
 */
public class PreferenceGroup {
	private final LocalizedString name;

	/** @param key the key of the group's name in <code>strings</code>. */
	public PreferenceGroup(Strings strings, String key) {
		name = new LocalizedString.Basic(strings, key);
	}

	public String getName() {
		// The title is fetched when the dialog creates the group's tab.
		return name.getLocalizedText();
	}
}
