/*
 * Every report ends in print, which prefixes the current time and thread name and writes one line
 * to System.err. println always prints, while the printOnce methods first pass the text through
 * remember, whose shared set filters out repeats under its own lock. The getStackTrace methods
 * turn a throwable or the current thread's stack into text for these reports and for ErrorDialog.
 */
package com.t4l.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports problems that the application handles but wants on record: each report goes to
 * <code>System.err</code> (which the session log captures) with the time and thread.
 */
public class ErrorManager {

	/** What {@link #printOnce(Throwable)} and {@link #printOnce(String)} have already printed. */
	private static final Set<String> printed = new HashSet<String>();

	/** At most this many distinct reports are remembered by the printOnce methods. */
	private static final int MAX_REMEMBERED = 2000;

	private ErrorManager() {
	}

	/**
	 * Prints a throwable with its stack trace.
	 */
	public static void println(Throwable t) {
		if (t == null) {
			return;
		}
		print(getStackTrace(t));
	}

	/**
	 * Prints a throwable the first time a throwable with the same stack trace is reported;
	 * later identical reports are ignored.
	 */
	public static void printOnce(Throwable t) {
		if (t == null) {
			return;
		}
		// The key is the full printed trace, message and causes included, so the same exception
		// with another message prints again.
		String trace = getStackTrace(t);
		if (remember(trace)) {
			print(trace);
		}
	}

	/**
	 * Prints a message the first time it is reported; later identical messages are ignored.
	 */
	public static void printOnce(String message) {
		if (message == null) {
			return;
		}
		if (remember(message)) {
			print(message);
		}
	}

	/**
	 * @return the stack trace of the calling thread at the point of the call, as text.
	 */
	public static String getStackTrace() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		for (int i = 0; i < elements.length; i++) {
			// skip Thread.getStackTrace() and this method
			if (!found) {
				// Frames up to and including the first ErrorManager frame are dropped, so the text
				// begins at the caller of this method.
				if (elements[i].getClassName().equals(ErrorManager.class.getName())) {
					found = true;
				}
				continue;
			}
			sb.append("\tat ").append(elements[i]).append('\n');
		}
		return sb.toString();
	}

	/**
	 * @return the stack trace of a throwable (with its causes), as
	 * <code>Throwable.printStackTrace()</code> prints it.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	private static boolean remember(String s) {
		synchronized (printed) {
			if (printed.contains(s)) {
				return false;
			}
			// When the limit is reached the whole set is dropped rather than one entry, so earlier
			// reports can print once more.
			if (printed.size() >= MAX_REMEMBERED) {
				printed.clear();
			}
			printed.add(s);
			return true;
		}
	}

	private static void print(String text) {
		// A new formatter on each call, since SimpleDateFormat instances are not safe to share
		// across threads.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		// Holding System.err's lock keeps this line whole against other writers that take the same
		// lock.
		synchronized (System.err) {
			System.err.println("[" + time + " " + Thread.currentThread().getName() + "] " + text);
		}
	}
}
