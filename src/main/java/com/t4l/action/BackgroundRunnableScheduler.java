/*
 * Runs runnables one-shot or repeatedly on a single shared daemon thread. Each scheduled runnable
 * is wrapped in an Entry stored in a map keyed by the runnable. Scheduling again or stopping
 * removes the map entry and cancels its future; an entry that fires after being replaced sees it
 * is no longer in the map and does nothing. One slow runnable delays all the others, because they
 * share the one thread.
 */
package com.t4l.action;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.t4l.error.ErrorManager;

/**
 * Runs runnables on one background (daemon) thread at a fixed interval, for animation ticks,
 * hold-to-repeat buttons and periodic clean-up. A runnable that throws is logged and keeps its
 * schedule.
 */
public class BackgroundRunnableScheduler {

	/**
	 * One core thread runs every scheduled runnable in turn, so two runnables never run at the
	 * same time.
	 */
	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BackgroundRunnableScheduler");
			t.setDaemon(true);
			return t;
		}
	});

	/** The scheduled runnables; guarded by itself. */
	private static final Map<Runnable, Entry> entries = new HashMap<Runnable, Entry>();

	private BackgroundRunnableScheduler() {
	}

	/** One scheduled runnable. */
	private static class Entry implements Runnable {
		final Runnable runnable;
		final boolean repeat;
		/**
		 * Volatile because it is written on the scheduler thread; it is also read under the map's
		 * lock.
		 */
		volatile boolean hasRun = false;
		/**
		 * Assigned under the map's lock right after the entry is put, and run also takes that
		 * lock, so the future is set before the entry can be found and cancelled.
		 */
		ScheduledFuture<?> future;

		Entry(Runnable runnable, boolean repeat) {
			this.runnable = runnable;
			this.repeat = repeat;
		}

		public void run() {
			synchronized (entries) {
				// cancel(false) does not stop a run that has already fired, so an entry that was
				// replaced or stopped returns here without running.
				if (entries.get(runnable) != this) {
					return;
				}
				hasRun = true;
				if (!repeat) {
					// A one-shot entry removes itself before running, so isRunning reports false
					// for it from then on.
					entries.remove(runnable);
				}
			}
			try {
				runnable.run();
			} catch (Throwable t) {
				// The Throwable is caught here so the executor never sees it. An exception
				// reaching scheduleWithFixedDelay would cancel every later run.
				ErrorManager.println(t);
			}
		}
	}

	/**
	 * Runs a runnable every <code>interval</code> ms, the first time <code>interval</code> ms from
	 * now, until {@link #stopRunnable(Runnable)} is called. Scheduling a runnable that is already
	 * scheduled starts its schedule over.
	 */
	public static void scheduleTimedRunnable(Runnable runnable, long interval) {
		scheduleTimedRunnable(runnable, interval, true);
	}

	/**
	 * Runs a runnable <code>interval</code> ms from now and, if <code>repeat</code> is true, every
	 * <code>interval</code> ms after that until {@link #stopRunnable(Runnable)} is called.
	 * Scheduling a runnable that is already scheduled starts its schedule over.
	 */
	public static void scheduleTimedRunnable(Runnable runnable, long interval, boolean repeat) {
		if (runnable == null) {
			throw new NullPointerException();
		}
		// Zero or negative intervals become 1 ms; for example an interval of 0 schedules the first
		// run 1 ms from now.
		interval = Math.max(1, interval);
		synchronized (entries) {
			// Runnables are keyed by equals and hashCode, so an equal runnable replaces the
			// earlier schedule rather than adding a second one.
			Entry old = entries.remove(runnable);
			if (old != null) {
				old.future.cancel(false);
			}
			Entry entry = new Entry(runnable, repeat);
			entries.put(runnable, entry);
			if (repeat) {
				// With a fixed delay, each pause counts from the end of the previous run. For
				// example, a 40 ms interval with a 10 ms run gives a run about every 50 ms, and
				// runs never overlap.
				entry.future = executor.scheduleWithFixedDelay(entry, interval, interval, TimeUnit.MILLISECONDS);
			} else {
				entry.future = executor.schedule(entry, interval, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * @return whether the runnable is scheduled and has already begun running (its first run
	 * came), that is whether a repeating runnable is under way.
	 */
	public static boolean isRunning(Runnable runnable) {
		synchronized (entries) {
			Entry entry = entries.get(runnable);
			// A repeating runnable counts as running only after its first run has begun; before
			// that, or after it is stopped, this is false.
			return entry != null && entry.hasRun;
		}
	}

	/**
	 * Ends the schedule of a runnable; a run already under way finishes. Does nothing if the
	 * runnable is not scheduled.
	 */
	public static void stopRunnable(Runnable runnable) {
		synchronized (entries) {
			Entry entry = entries.remove(runnable);
			if (entry != null) {
				// false lets a run already under way finish; its Entry then finds itself missing
				// from the map at its next firing and skips.
				entry.future.cancel(false);
			}
		}
	}
}
