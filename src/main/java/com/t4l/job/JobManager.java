/*
 * Each manager has one daemon thread that takes jobs from a first-in, first-out queue and runs
 * them one at a time. add and setEnabled wake it through the manager's monitor. A job that throws
 * a RuntimeException has its stack trace printed and is skipped, and the thread goes on.
 */
package com.t4l.job;

import java.util.LinkedList;

/**
 * Runs jobs one after another on a thread of its own. While it is disabled (for example while
 * the user drags a slider, so the interface stays quick) jobs wait.
 */
public class JobManager {
	/** The manager of the application's background jobs. */
	public static final JobManager background = new JobManager("Background jobs");

	private final LinkedList<Runnable> jobs = new LinkedList<Runnable>();
	private boolean enabled = true;

	public JobManager(String name) {
		// Started in the constructor. As a daemon it does not keep the program alive, so jobs
		// still queued at exit never run.
		Thread t = new Thread(name) {
			public void run() {
				while (true) {
					try {
						// Only next() holds the lock, so a job runs without blocking add or
						// setEnabled.
						next().run();
					} catch (InterruptedException e) {
						// An interrupt while waiting ends the thread for good.
						return;
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Queues a job. */
	public synchronized void add(Runnable job) {
		jobs.add(job);
		notifyAll();
	}

	public synchronized void setEnabled(boolean b) {
		enabled = b;
		notifyAll();
	}

	public synchronized boolean isEnabled() {
		return enabled;
	}

	private synchronized Runnable next() throws InterruptedException {
		// The loop is needed because wait can return with no job queued or while the manager is
		// still disabled. Disabling only holds back jobs that have not started.
		while (!enabled || jobs.isEmpty())
			wait();
		return jobs.removeFirst();
	}
}
