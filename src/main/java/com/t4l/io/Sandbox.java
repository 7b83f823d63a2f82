/*
 * Detects a sandboxed run through a system property or an environment variable. When asked, it
 * starts one daemon thread that runs the Mac "log stream" command and copies every sandbox denial
 * line for this process to System.err. The static field ensures the monitor starts at most once
 * per run.
 */
package com.t4l.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

/**
 * Tells whether the program runs inside an operating system sandbox (the Mac App Sandbox), where
 * it may only touch files the user chose or its own container.
 * <p>
 * The sandbox is active when the Mac sets the environment variable
 * <code>APP_SANDBOX_CONTAINER_ID</code>, or when the system property <code>t4l.sandbox</code> is
 * <code>true</code> (to try sandboxed behavior elsewhere).
 */
public class Sandbox {

	/** The system property that asks for sandbox violations to be reported. */
	public static final String CHECK_VIOLATIONS_PROPERTY = "t4l.sandbox.checkViolations";

	/**
	 * Set once the monitor has started, and never cleared, so later calls return at once.
	 */
	private static Thread violationThread;

	/** @return whether the program runs sandboxed. */
	public static boolean isActive() {
		if ("true".equalsIgnoreCase(System.getProperty("t4l.sandbox")))
			return true;
		String id = System.getenv("APP_SANDBOX_CONTAINER_ID");
		return id != null && id.length() > 0;
	}

	/**
	 * If the system property {@link #CHECK_VIOLATIONS_PROPERTY} is <code>true</code> and the
	 * program runs sandboxed on a Mac, starts a background thread that follows the system log
	 * and prints to <code>System.err</code> every sandbox denial reported for this process.
	 * Otherwise it does nothing. Calling it again does nothing.
	 */
	public static synchronized void continuouslyCheckViolationsIfRequested() {
		// A run that checked and found the monitor not requested leaves the field null. A later
		// call therefore checks again.
		if (violationThread != null)
			return;
		if (!"true".equalsIgnoreCase(System.getProperty(CHECK_VIOLATIONS_PROPERTY)))
			return;
		if (!isActive()) {
			System.err.println("Sandbox: violations are not checked because the sandbox is not active.");
			return;
		}
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("mac")) {
			System.err.println("Sandbox: violations can only be checked on a Mac.");
			return;
		}
		// Read before the thread starts. If it is null, denials from every process are printed.
		final String pid = getProcessID();
		violationThread = new Thread("Sandbox violation monitor") {
			public void run() {
				try {
					// Standard error is merged into the output, so messages from the log tool
					// itself are read by the same loop.
					Process p = new ProcessBuilder("log", "stream", "--style", "syslog", "--predicate",
							"sender == \"Sandbox\"").redirectErrorStream(true).start();
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
					String line;
					while ((line = r.readLine()) != null) {
						// A line counts when it contains "deny" and, if the pid is known, the pid
						// in parentheses. For pid 412 that means "(412)".
						if (line.indexOf("deny") != -1 && (pid == null || line.indexOf("(" + pid + ")") != -1))
							System.err.println("Sandbox violation: " + line);
					}
				} catch (IOException e) {
					System.err.println("Sandbox: could not follow the system log: " + e.getMessage());
				}
			}
		};
		// As a daemon thread, the monitor does not keep the program alive after the other threads
		// end.
		violationThread.setDaemon(true);
		violationThread.start();
	}

	/** @return this process's id, or null if the platform does not tell. */
	private static String getProcessID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Uses the pid only when the runtime name has the form "pid@host" with something before
		// the '@'. Otherwise it returns null.
		int i = name.indexOf('@');
		return i > 0 ? name.substring(0, i) : null;
	}
}
