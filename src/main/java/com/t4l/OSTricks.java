/*
 * Reads the os.name and os.version system properties into constant flags and version checks, and
 * uses them to choose how files and web pages are opened. openFile and openURL try
 * java.awt.Desktop first. When Desktop is unsupported or fails, they fall back to runOpenCommand,
 * which launches the platform's own opener. OperatingSystem lets an application state a minimum
 * Mac or Windows version that applies only on that family.
 */
package com.t4l;

import java.awt.Desktop;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import com.t4l.error.ErrorManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;

/**
 * What the operating system is, and things done the operating system's way (opening files and
 * web pages with the user's programs, the screen area the taskbar or menu bar leaves free).
 */
public class OSTricks {

	/**
	 * Lowercased with an empty default, so the startsWith tests below never see null and ignore
	 * case.
	 */
	private static final String osName = System.getProperty("os.name", "").toLowerCase();

	/** Whether this is Mac OS X. */
	public static final boolean usingMac = osName.startsWith("mac");

	/** Whether this is Windows (any version). */
	public static final boolean usingWindows = osName.startsWith("windows");

	/** Whether this is Linux. */
	public static final boolean usingLinux = osName.startsWith("linux");

	/** Whether this is Windows Vista (6.0) or later. */
	public static final boolean usingVistaOrLater = usingWindows && isOSVersionAtLeast(6, 0);

	/** Whether this is Windows 7 (6.1) or later. */
	public static final boolean usingWindows7OrLater = usingWindows && isOSVersionAtLeast(6, 1);

	/**
	 * Minimum operating system versions that an application can require.
	 */
	public static enum OperatingSystem {
		/** Mac OS X 10.3 */
		MAC_10_3(true, 10, 3),
		/** Windows 2000 (NT 5.0) */
		WIN_2000(false, 5, 0);

		private final boolean mac;
		private final int major, minor;

		private OperatingSystem(boolean mac, int major, int minor) {
			this.mac = mac;
			this.major = major;
			this.minor = minor;
		}

		/**
		 * @return false if this computer runs the same family of systems (Mac or Windows) in an
		 * older version, true otherwise.
		 */
		public boolean isSatisfied() {
			// A requirement for the other family never blocks; for example, MAC_10_3 on Windows is
			// satisfied without reading any version.
			if (mac ? !usingMac : !usingWindows) {
				return true;
			}
			return isOSVersionAtLeast(major, minor);
		}
	}

	private OSTricks() {
	}

	/**
	 * @return whether the "os.version" property is at least <code>major.minor</code>.
	 * Unreadable versions count as new enough.
	 */
	private static boolean isOSVersionAtLeast(int major, int minor) {
		String version = System.getProperty("os.version", "");
		// Splitting on runs of non-digits turns "10.15.7" into 10, 15 and 7, and "6.1" into 6 and
		// 1; only the first two parts count.
		String[] parts = version.split("[^0-9]+");
		try {
			int osMajor = Integer.parseInt(parts[0]);
			int osMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			// The major numbers decide unless they are equal. Example: 10.15 against 10.3 compares
			// minors 15 >= 3 and passes, while 5.1 against 6.0 fails on the major.
			if (osMajor != major) {
				return osMajor > major;
			}
			return osMinor >= minor;
		} catch (RuntimeException e) {
			// An empty or non-numeric version throws in parseInt and counts as new enough.
			return true;
		}
	}

	/**
	 * @return the space the taskbar, dock or menu bar takes at each edge of the main screen (all
	 * zero without a display).
	 */
	public static Insets getScreenInsets() {
		if (GraphicsEnvironment.isHeadless()) {
			return new Insets(0, 0, 0, 0);
		}
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		// A new Insets is returned, so a caller may change it without touching the toolkit's
		// object.
		return new Insets(i.top, i.left, i.bottom, i.right);
	}

	/**
	 * Opens a file with the program the system assigns to it, or shows a folder in the system's
	 * file browser.
	 *
	 * @return whether it was opened (a problem is logged).
	 */
	public static boolean openFile(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		try {
			// Any failure in Desktop is logged and the system command is tried next, so false
			// comes only when that command cannot be started either.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
				return true;
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return runOpenCommand(file.getAbsolutePath());
	}

	/** Opens a location: a file as {@link #openFile(File)} does, another through its URL. */
	public static boolean open(IOLocation loc) {
		// For other locations, the path is handed to openURL unchanged.
		return loc instanceof FileLocation ? openFile(((FileLocation) loc).getFile()) : openURL(loc.getPath());
	}

	/**
	 * Shows a web page in the user's browser.
	 *
	 * @return whether it was opened (a problem is logged).
	 */
	public static boolean openURL(String url) {
		if (url == null) {
			return false;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return runOpenCommand(url);
	}

	/**
	 * Opens a file, folder or URL with the system's own command when
	 * <code>java.awt.Desktop</code> cannot.
	 */
	private static boolean runOpenCommand(String target) {
		String[] command;
		if (usingMac) {
			command = new String[] { "open", target };
		} else if (usingWindows) {
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
		} else {
			command = new String[] { "xdg-open", target };
		}
		try {
			// True means only that the command started, not that the target opened.
			Runtime.getRuntime().exec(command);
			return true;
		} catch (IOException e) {
			ErrorManager.println(e);
			return false;
		}
	}
}
