/*
 * Works out the user's desktop, documents, videos and activities folders once, in the static
 * initializer. It uses the home folder, the platform flags of OSTricks and, on Linux, the XDG
 * user-dirs file. Each path comes from a configured value when one is non-empty, otherwise from a
 * fixed folder name under home, and older Windows uses its My Documents layout. It also turns the
 * Java specification version into a float for the requirement checks.
 */
package com.t4l;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's standard folders, as absolute paths, and the Java version. A folder path may name
 * a folder that does not exist (yet); callers check.
 */
public class SystemConfiguration {

	/**
	 * Declared before the static block because static initializers run in text order; both the
	 * block and readXdgUserDirs read it.
	 */
	private static final String home = System.getProperty("user.home");

	/** The user's desktop folder. */
	public static String desktop;

	/** The user's documents folder. */
	public static String mydocuments;

	/** The user's videos ("Movies" on the Mac) folder. */
	public static String myvideos;

	/** The "My Activities" folder inside the documents folder. */
	public static String myactivities;

	/** The Google Drive folder, or <code>null</code> if there is none. */
	public static String googledrive;

	static {
		Map<String, String> xdg = OSTricks.usingLinux ? readXdgUserDirs() : new HashMap<String, String>();

		desktop = pick(xdg.get("XDG_DESKTOP_DIR"), new File(home, "Desktop"));

		// Pre-Vista Windows uses My Documents only when that folder exists; otherwise the same
		// rule as other systems applies.
		if (OSTricks.usingWindows && !OSTricks.usingVistaOrLater && new File(home, "My Documents").isDirectory()) {
			mydocuments = new File(home, "My Documents").getAbsolutePath();
		} else {
			mydocuments = pick(xdg.get("XDG_DOCUMENTS_DIR"), new File(home, "Documents"));
		}

		if (OSTricks.usingMac) {
			myvideos = new File(home, "Movies").getAbsolutePath();
		} else if (OSTricks.usingWindows && !OSTricks.usingVistaOrLater) {
			myvideos = new File(mydocuments, "My Videos").getAbsolutePath();
		} else {
			myvideos = pick(xdg.get("XDG_VIDEOS_DIR"), new File(home, "Videos"));
		}

		// mydocuments must already be set here, and in the videos branch above, since both build
		// on it.
		myactivities = new File(mydocuments, "My Activities").getAbsolutePath();

		File drive = new File(home, "Google Drive");
		googledrive = drive.isDirectory() ? drive.getAbsolutePath() : null;
	}

	private SystemConfiguration() {
	}

	/**
	 * @return the Java specification version as a number: 1.8 for Java 8 ("1.8"), 17 for Java 17.
	 */
	public static float getJavaVersion() {
		// Example: "1.8" gives 1.8 and "17" gives 17.0; a missing property gives the default
		// "1.0", and a value Float cannot parse also gives 1.0.
		String s = System.getProperty("java.specification.version", "1.0");
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	private static String pick(String configured, File fallback) {
		if (configured != null && configured.length() > 0) {
			return new File(configured).getAbsolutePath();
		}
		return fallback.getAbsolutePath();
	}

	/**
	 * Reads the folders the freedesktop.org "user-dirs" settings name
	 * (<code>~/.config/user-dirs.dirs</code>), such as <code>XDG_DOCUMENTS_DIR="$HOME/Documents"</code>.
	 */
	private static Map<String, String> readXdgUserDirs() {
		Map<String, String> map = new HashMap<String, String>();
		String configHome = System.getenv("XDG_CONFIG_HOME");
		File configDir = (configHome == null || configHome.length() == 0) ? new File(home, ".config") : new File(configHome);
		File file = new File(configDir, "user-dirs.dirs");
		if (!file.isFile()) {
			return map;
		}
		BufferedReader br = null;
		// A read error keeps whatever entries were read before it; keys that never arrived fall
		// back to the defaults in pick.
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				int i = line.indexOf('=');
				// Blank lines have no '=' and are skipped along with comment lines.
				if (line.startsWith("#") || i < 0) {
					continue;
				}
				String key = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				// Surrounding double quotes are removed first and $HOME is replaced after, so
				// "$HOME/Documents" becomes the home path followed by /Documents.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				value = value.replace("$HOME", home);
				map.put(key, value);
			}
		} catch (IOException e) {
			// no configured folders: the defaults apply
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
		return map;
	}
}
