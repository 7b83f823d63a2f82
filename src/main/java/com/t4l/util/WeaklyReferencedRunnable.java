/*
 * Lets a scheduled task point at its target without stopping it from being garbage collected. Each
 * run looks up the weak reference and either hands the live object to the subclass or unregisters
 * this runnable from the scheduler.
 */
package com.t4l.util;

import java.lang.ref.WeakReference;

import com.t4l.action.BackgroundRunnableScheduler;

/**
 * A runnable that holds its object weakly, so scheduling it does not keep the object alive.
 * Each run passes the object to {@link #run(Object)}; once the object was garbage collected the
 * runnable takes itself off the {@link BackgroundRunnableScheduler}.
 */
public abstract class WeaklyReferencedRunnable<T> implements Runnable {

	private final WeakReference<T> reference;

	public WeaklyReferencedRunnable(T object) {
		reference = new WeakReference<T>(object);
	}

	public final void run() {
		// The local keeps the object strongly reachable for the whole of run(object), so it cannot
		// be collected mid-call.
		T object = reference.get();
		if (object == null) {
			BackgroundRunnableScheduler.stopRunnable(this);
			return;
		}
		run(object);
	}

	/** Does the work for the object, which is still alive. */
	public abstract void run(T object);
}
