/*
 * Starts a per-run log file in the "Session Logs" folder and writes a header about the application
 * and platform. It then swaps System.out and System.err for streams that write both to the console
 * and to the log. Before that, old logs of the same application are pruned. printOnce and
 * canUploadSessionLog rely on the state that initialize leaves.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the session log: a file that records everything the program prints to
 * <code>System.out</code> and <code>System.err</code> during one run (so also every report of
 * {@link com.t4l.error.ErrorManager}), headed by the application's name and version and the
 * platform. The logs are kept in the folder "Session Logs" of {@link FileManager#getT4LFolder()};
 * the newest {@link #MAX_LOGS} of each application are kept.
 */
public class SessionManager {

	/** How many session logs of one application are kept. */
	public static final int MAX_LOGS = 10;

	private static File file;
	private static PrintStream log;
	private static boolean uploadAllowed;
	/**
	 * Messages already printed by printOnce. It grows for the whole run and is guarded by its own
	 * lock, not the class lock.
	 */
	private static final Set<String> printed = new HashSet<String>();

	/**
	 * Starts the session log. Calling it again does nothing.
	 *
	 * @param appName the application's name (starts the log's file name).
	 * @param version the application's version.
	 * @param allowUpload whether the user may submit this session's log with a problem report.
	 */
	public static synchronized void initialize(String appName, float version, boolean allowUpload) {
		// The file is set only after the log opens, so a call that failed earlier tries again.
		if (file != null)
			return;
		uploadAllowed = allowUpload;
		File folder = new File(FileManager.getT4LFolder(), "Session Logs");
		if (!folder.exists() && !folder.mkdirs()) {
			System.err.println("SessionManager: could not create \"" + folder.getAbsolutePath() + "\"");
			return;
		}
		// Characters that Windows forbids in file names become '_', so "A/B: C" gives the base
		// "A_B_ C".
		String base = appName.replaceAll("[\\\\/:*?\"<>|]", "_");
		// Pruning happens before the new log exists, so the new log is never deleted.
		deleteOldLogs(folder, base);
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
		// getUniqueFile is used so that two runs started in the same second do not share a file.
		File f = MiscIO.getUniqueFile(new File(folder, base + " " + stamp + ".log"));
		try {
			// Autoflush writes each println through, so the log is complete even if the program
			// stops abruptly.
			log = new PrintStream(new FileOutputStream(f), true);
		} catch (IOException e) {
			System.err.println("SessionManager: could not create \"" + f.getAbsolutePath() + "\": " + e.getMessage());
			return;
		}
		file = f;
		log.println("Application: " + appName);
		log.println("Version: " + version);
		log.println("Date: " + new Date());
		log.println("JRE: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		log.println("Platform: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")");
		log.println();
		// The current console streams are wrapped, so output still reaches the console. This runs
		// last so the header comes first in the log.
		System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
		System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
	}

	/** @return the session log, or null before {@link #initialize(String, float, boolean)}. */
	public static synchronized File getFile() {
		return file;
	}

	/**
	 * Prints a message to <code>System.err</code> (and so to the session log) the first time it
	 * is given in this session; later identical messages are ignored.
	 */
	public static void printOnce(String message) {
		synchronized (printed) {
			// Set.add returns false for a message already seen. The printing happens outside the
			// lock.
			if (!printed.add(message))
				return;
		}
		System.err.println(message);
	}

	/**
	 * @return whether this session's log may be submitted with a problem report: the
	 *         application allowed it and the log exists and holds something.
	 */
	public static synchronized boolean canUploadSessionLog() {
		return uploadAllowed && file != null && file.exists() && file.length() > 0;
	}

	/** Deletes the oldest logs of the application so that a new one makes {@link #MAX_LOGS}. */
	private static void deleteOldLogs(File folder, final String base) {
		File[] logs = folder.listFiles(new java.io.FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().startsWith(base + " ") && f.getName().endsWith(".log");
			}
		});
		// Example: with 12 old logs, indices 0 to 2 (the three oldest) are deleted. That leaves 9,
		// and the new log makes 10. With fewer than 10, nothing is deleted.
		if (logs == null || logs.length < MAX_LOGS)
			return;
		Arrays.sort(logs, new Comparator<File>() {
			public int compare(File a, File b) {
				long d = a.lastModified() - b.lastModified();
				// Logs with the same modification time are ordered by name, whose time stamp sorts
				// chronologically.
				return d < 0 ? -1 : (d > 0 ? 1 : a.getName().compareTo(b.getName()));
			}
		});
		for (int i = 0; i <= logs.length - MAX_LOGS; i++)
			logs[i].delete();
	}

	/** Writes to the console stream and to the session log. */
	private static class TeeOutputStream extends OutputStream {
		private final OutputStream console;
		private final OutputStream copy;

		TeeOutputStream(OutputStream console, OutputStream copy) {
			this.console = console;
			this.copy = copy;
		}

		@Override
		public void write(int b) throws IOException {
			console.write(b);
			// Both replacement streams write into the same log, so the lock keeps output and error
			// bytes from interleaving inside one write.
			synchronized (copy) {
				copy.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			synchronized (copy) {
				copy.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			console.flush();
			synchronized (copy) {
				copy.flush();
			}
		}
	}
}
