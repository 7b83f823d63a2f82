/*
 * Starts at most one daemon thread, so it never keeps the JVM running. The thread samples heap use
 * every ten seconds and writes to standard error when use passes 90% of the maximum, once per
 * crossing.
 */
package com.t4l.util;

/**
 * Watches the memory the program uses: every 10 seconds, a background thread checks it, and when
 * more than 90% of the memory Java may use is taken, it writes a warning to the log (again only
 * after use fell below that).
 */
public class MemoryMonitor {

	private static Thread thread;

	/** Starts watching; calling it again does nothing. */
	public static synchronized void initialize() {
		if (thread != null)
			return;
		thread = new Thread("MemoryMonitor") {
			public void run() {
				boolean warned = false;
				while (true) {
					Runtime r = Runtime.getRuntime();
					long used = r.totalMemory() - r.freeMemory();
					// For a 1000 MB maximum the limit is 900 MB. Because warned follows low,
					// staying above the limit logs only once, and a new message needs a drop below
					// it first.
					boolean low = used > r.maxMemory() * 0.9;
					if (low && !warned)
						System.err.println("MemoryMonitor: memory is low: " + used / (1024 * 1024) + " MB of "
								+ r.maxMemory() / (1024 * 1024) + " MB used.");
					warned = low;
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
