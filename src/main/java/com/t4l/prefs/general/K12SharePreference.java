/*
 * Gathers the K12Share settings. The server address comes from a system property and is normalized
 * to end in a slash. The on/off switch and the account name live in the roaming preferences, and
 * the password lives in a static field for the session. An empty address turns off the whole
 * feature through isSupported and isEnabled.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceManager;

/**
 * The settings of K12Share, the online project store: its address (the system property
 * <code>k12share.url</code>, by default http://k12share.vendor.example/), whether the user uses it
 * ("k12share.enabled" in the roaming preferences) and the account signed in with. The account
 * name is remembered ("k12share.user"); the password only for this session.
 */
public class K12SharePreference {
	public static final String KEY_ENABLED = "k12share.enabled";
	public static final String KEY_USER = "k12share.user";
	private static String password;

	/** @return the server's address, ending with a slash. */
	public static String getServerURL() {
		String s = System.getProperty("k12share.url", "http://k12share.vendor.example/");
		// An empty property stays empty, so isSupported sees it as unset. Any other value gains a
		// trailing slash if it lacks one, so callers can append paths directly.
		return s.length() == 0 || s.endsWith("/") ? s : s + "/";
	}

	/** @return whether K12Share can be used: its address is set. */
	public static boolean isSupported() {
		return getServerURL().length() > 0;
	}

	/** @return whether it is supported and the user has not turned it off. */
	public static boolean isEnabled() {
		return isSupported() && (PreferenceManager.roaming == null || PreferenceManager.roaming.getBoolean(KEY_ENABLED, true));
	}

	/** @return the account last signed in with, or null. */
	public static String getUser() {
		return PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(KEY_USER, null);
	}

	/** @return the password signed in with in this session, or null. */
	public static String getPassword() {
		return password;
	}

	/**
	 * The name is remembered only when a roaming store exists. The password is always replaced, so
	 * passing null clears it.
	 */
	public static void setAccount(String user, String password) {
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setString(KEY_USER, user);
		K12SharePreference.password = password;
	}
}
