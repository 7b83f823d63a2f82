/*
 * Keeps the FTP publishing settings. isSupported and isEnabled gate use on a roaming preference
 * store. getServer rebuilds the last server from the stored keys plus the in-memory password, and
 * setServer stores those keys back.
 */
package com.t4l.prefs.general;

import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.prefs.PreferenceManager;

/**
 * The settings of publishing to an FTP server, kept in the roaming preferences: whether the user
 * uses it ("ftp.enabled") and the server last used ("ftp.host", "ftp.port", "ftp.user",
 * "ftp.folder"). The password is kept only for this session.
 */
public class FTPPreference {
	/**
	 * Set only by setServer and never written to preferences, so after a restart getServer passes
	 * a null password until setServer runs again.
	 */
	private static String password;

	/** @return whether FTP can be used: there are preferences to keep its settings in. */
	public static boolean isSupported() {
		return PreferenceManager.roaming != null;
	}

	/** @return whether it is supported and the user has not turned it off. */
	public static boolean isEnabled() {
		return isSupported() && PreferenceManager.roaming.getBoolean("ftp.enabled", true);
	}

	/** @return the folder last published to, or null if there is none. */
	public static FTPCommons getServer() {
		PreferenceManager p = PreferenceManager.roaming;
		String host = p == null ? null : p.getString("ftp.host", null);
		// Defaults fill unset keys: port 21, user "anonymous" and folder "/". Only a missing host
		// means there is no server.
		return host == null ? null : new FTPCommons(host, p.getInt("ftp.port", 21), p.getString("ftp.user", "anonymous"), password, p.getString("ftp.folder", "/"));
	}

	/**
	 * Expects a non-null roaming store, which is what isSupported reports; unlike the getters, it
	 * makes no null check.
	 */
	public static void setServer(FTPCommons server) {
		PreferenceManager p = PreferenceManager.roaming;
		p.setString("ftp.host", server.getHost());
		p.setString("ftp.port", Integer.toString(server.getPort()));
		p.setString("ftp.user", server.getUser());
		p.setString("ftp.folder", server.getFolder());
		password = server.getPassword();
	}
}
