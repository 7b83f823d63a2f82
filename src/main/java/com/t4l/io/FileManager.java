/*
 * Manages per-user storage locations. These are a shared folder in the home directory, an
 * application folder inside it set up by initialize, and one temp directory per run, created
 * lazily in java.io.tmpdir. Temp files and folders registered for deletion are removed by a single
 * shutdown hook: files first, then any folders that have become empty. Static state is guarded by
 * the class lock. initialize should run before the temp directory is first used, because that
 * directory's name includes the application name when one is set.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Knows the folders an application keeps its files in: the shared Tech4Learning folder in the
 * user's home (see {@link #getT4LFolder()}), the application's own folder inside it, and a
 * temp directory that lasts for one session.
 * <p>
 * The system property <code>t4l.home</code>, when set, replaces the shared folder's location
 * (for example in tests).
 */
public class FileManager {

	/** When true, creating a temp file warns the user (once) if the temp volume is almost full. */
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;

	/** The free space, in bytes, below which {@link #WARN_FOR_LOW_DISK_SPACE} warns. */
	public static long LOW_DISK_SPACE_LIMIT = 100L * 1024L * 1024L;

	/**
	 * applicationName stays null until initialize runs, and the temp directory then uses "app" in
	 * its name.
	 */
	private static String applicationName;
	private static File applicationFolder;
	private static File tempDirectory;
	/**
	 * Set once a warning has been issued, so the low-space warning appears at most once per run.
	 */
	private static boolean lowDiskSpaceWarned = false;
	private static boolean shutdownHookAdded = false;

	/** Temp files and folders to delete when the program ends, in creation order. */
	private static final Set<File> deleteOnExit = new LinkedHashSet<File>();

	/**
	 * Sets up the folders of an application: its folder inside the shared Tech4Learning folder
	 * is created if it does not exist yet.
	 *
	 * @param appName the application's name, used as its folder's name.
	 */
	public static synchronized void initialize(String appName) {
		if (appName == null)
			throw new NullPointerException();
		applicationName = appName;
		File folder = new File(getT4LFolder(), toFileName(appName));
		// A failure to create the folder is only logged; the folder is still recorded, so later
		// writes into it may fail.
		if (!folder.exists() && !folder.mkdirs())
			System.err.println("FileManager: could not create \"" + folder.getAbsolutePath() + "\"");
		applicationFolder = folder;
	}

	/**
	 * @return the folder that Tech4Learning applications share in the user's home (created if
	 *         missing): <code>~/Library/Application Support/Tech4Learning</code> on Mac,
	 *         <code>%APPDATA%\Tech4Learning</code> on Windows, <code>~/.t4l</code> elsewhere, or
	 *         the folder the system property <code>t4l.home</code> names.
	 */
	public static File getT4LFolder() {
		File folder;
		String custom = System.getProperty("t4l.home");
		String os = System.getProperty("os.name", "").toLowerCase();
		String home = System.getProperty("user.home");
		// An empty t4l.home is ignored, and on Windows without APPDATA the fallback ~/.t4l is
		// used.
		if (custom != null && custom.length() > 0) {
			folder = new File(custom);
		} else if (os.startsWith("mac")) {
			folder = new File(home, "Library" + File.separator + "Application Support" + File.separator + "Tech4Learning");
		} else if (os.startsWith("windows") && System.getenv("APPDATA") != null) {
			folder = new File(System.getenv("APPDATA"), "Tech4Learning");
		} else {
			folder = new File(home, ".t4l");
		}
		// A failure to create the folder is not reported; the folder is returned either way.
		if (!folder.exists())
			folder.mkdirs();
		return folder;
	}

	/**
	 * @return the application's own folder inside {@link #getT4LFolder()}, or null before
	 *         {@link #initialize(String)} was called.
	 */
	public static synchronized File getApplicationFolder() {
		return applicationFolder;
	}

	/**
	 * @return the temp directory of this session (created on first use). It is removed when the
	 *         program ends, unless it still holds files that were kept.
	 */
	public static synchronized File getTempDirectory() {
		if (tempDirectory == null) {
			File systemTemp = new File(System.getProperty("java.io.tmpdir"));
			// With the application name My App, the base name is t4l-My-App-, followed by the
			// current time in base 36.
			String name = "t4l-" + toFileName(applicationName == null ? "app" : applicationName).replace(' ', '-') + "-";
			File dir = null;
			// Each attempt takes a fresh timestamp and, after the first, a -1, -2 ... suffix; if
			// mkdirs keeps failing, it gives up after 102 attempts.
			for (int i = 0; dir == null; i++) {
				File candidate = new File(systemTemp, name + Long.toString(System.currentTimeMillis(), 36) + (i == 0 ? "" : "-" + i));
				if (candidate.mkdirs())
					dir = candidate;
				else if (i > 100)
					throw new RuntimeException("Could not create a temp directory in \"" + systemTemp.getAbsolutePath() + "\"");
			}
			tempDirectory = dir;
			// The directory is registered so that the shutdown hook removes it if it ends up
			// empty.
			registerForDeletion(dir);
		}
		return tempDirectory;
	}

	/**
	 * Creates a new, empty temp file that is deleted when the program ends.
	 */
	public static File createTempFile() throws IOException {
		return createTempFile(-1, null, "temp", "tmp", true);
	}

	/**
	 * Creates a temp file.
	 *
	 * @param id -1 for a new file with a unique name; otherwise the file's name is made from the
	 *        prefix, this id and the suffix, so asking again with the same id gives the same file
	 *        (which is created empty if it does not exist, and otherwise left as it is).
	 * @param folder the folder to create the file in, or null for {@link #getTempDirectory()}.
	 * @param prefix the start of the file's name.
	 * @param suffix the file's extension, with or without its dot; null or empty for none.
	 * @param deleteOnExit whether the file is deleted when the program ends.
	 */
	public static File createTempFile(long id, File folder, String prefix, String suffix, boolean deleteOnExit)
			throws IOException {
		File dir = folder == null ? getTempDirectory() : folder;
		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Could not create the folder \"" + dir.getAbsolutePath() + "\"");
		checkDiskSpace(dir);

		String p = prefix == null ? "" : toFileName(prefix);
		// File.createTempFile rejects prefixes shorter than three characters, so "ab" becomes
		// "ab_" and null becomes "___".
		while (p.length() < 3)
			p = p + "_";
		// "png" and ".png" both give ".png".
		String s = (suffix == null || suffix.length() == 0) ? "" : (suffix.startsWith(".") ? suffix : "." + suffix);

		File file;
		if (id == -1) {
			file = File.createTempFile(p, s, dir);
		} else {
			// Named files are stable: prefix thumb, id 42 and suffix png always give thumb_42.png
			// in that folder, and the file is reused if it already exists.
			file = new File(dir, p + "_" + id + s);
			if (!file.exists() && !file.createNewFile())
				throw new IOException("Could not create \"" + file.getAbsolutePath() + "\"");
		}
		if (deleteOnExit)
			registerForDeletion(file);
		return file;
	}

	/**
	 * Creates a new folder in the temp directory, named as asked. Because the folder is new and
	 * empty, a file put in it keeps the name it is given. The folder is kept when the program
	 * ends if it is not empty.
	 */
	public static File createTempFolder(String name) throws IOException {
		File parent = getTempDirectory();
		String base = toFileName(name == null || name.length() == 0 ? "folder" : name);
		File dir = new File(parent, base);
		// Taken names get a number: if report exists, then report 2 and report 3 are tried in
		// turn.
		for (int i = 2; dir.exists(); i++)
			dir = new File(parent, base + " " + i);
		if (!dir.mkdirs())
			throw new IOException("Could not create the folder \"" + dir.getAbsolutePath() + "\"");
		// Registered folders are deleted at exit only if they are empty.
		registerForDeletion(dir);
		return dir;
	}

	/**
	 * @return true if the file lies inside this session's temp directory.
	 */
	public static boolean isTempFile(File file) {
		File dir;
		// Only the field read is locked; the canonical path comparison runs outside the lock.
		synchronized (FileManager.class) {
			dir = tempDirectory;
		}
		// Before getTempDirectory has created the directory, no file counts as a temp file.
		if (file == null || dir == null)
			return false;
		try {
			// The trailing separator keeps a sibling such as t4l-x-abc2 from matching t4l-x-abc,
			// and it also excludes the temp directory itself.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			// If canonical paths cannot be resolved, absolute paths are compared instead, without
			// resolving links.
			return file.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator);
		}
	}

	/** Replaces the characters that file systems refuse in a name. */
	private static String toFileName(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Characters from the Windows forbidden set, and control characters below 32, become
			// underscores, so a/b:c gives a_b_c.
			if ("/\\:*?\"<>|".indexOf(c) != -1 || c < 32)
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Deletes the file when the program ends, or the folder if it is empty by then. */
	public static synchronized void registerForDeletion(File file) {
		deleteOnExit.add(file);
		// A single hook reads the set when it runs, so files registered after the hook was added
		// are still covered.
		if (!shutdownHookAdded) {
			shutdownHookAdded = true;
			Runtime.getRuntime().addShutdownHook(new Thread("FileManager: delete temp files") {
				public void run() {
					deleteTempFiles();
				}
			});
		}
	}

	/** Deletes the registered files, then the registered folders that are left empty. */
	private static void deleteTempFiles() {
		List<File> files;
		synchronized (FileManager.class) {
			// The set is copied under the lock so that the hook's deletions do not clash with
			// registrations made on other threads.
			files = new ArrayList<File>(deleteOnExit);
		}
		// Files are deleted first, newest to oldest, so that folders are as empty as possible when
		// the second pass reaches them.
		for (int i = files.size() - 1; i >= 0; i--) {
			File f = files.get(i);
			if (!f.isDirectory())
				f.delete();
		}
		// folders last, deepest (latest registered) first; delete() leaves non-empty ones
		for (int i = files.size() - 1; i >= 0; i--) {
			File f = files.get(i);
			if (f.isDirectory())
				f.delete();
		}
	}

	/** Warns once when the volume of the folder has less free space than the limit. */
	private static void checkDiskSpace(File dir) {
		if (!WARN_FOR_LOW_DISK_SPACE || lowDiskSpaceWarned)
			return;
		// getUsableSpace reports 0 when the size cannot be determined, so 0 is treated as unknown
		// and skipped rather than warned about.
		long free = dir.getUsableSpace();
		if (free <= 0 || free >= LOW_DISK_SPACE_LIMIT)
			return;
		lowDiskSpaceWarned = true;
		// Free space is shown in whole megabytes, rounded down, so 52,428,799 bytes shows as 49.
		final String message = Strings.Get("FileManager.LowDiskSpace", dir.getAbsolutePath(),
				Long.valueOf(free / (1024L * 1024L)));
		System.err.println("FileManager: " + message);
		// Without a display the warning goes only to standard error; with one, the dialog is shown
		// later on the event thread so the caller is not blocked.
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, message, Strings.Get("FileManager.LowDiskSpaceTitle"),
							JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}
}
