/*
 * Keeps objects under string keys in a shared map, each with its own expiry time, so repeated
 * callers can reuse them for a limited time. put records an Item and starts a single daemon Timer
 * on first use, which sweeps out expired items every second. get also drops an expired item it
 * finds and, where the item asks for it, pushes its expiry forward. All access to the map,
 * including the sweep and getIntArray, goes through the map's own lock.
 */
package com.t4l;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A short-term store for objects that are expensive to make (buffers, pixel arrays, paint
 * contexts): each object is kept for a while after it was stored and then dropped, so it can be
 * reused by repeated calls without being held for the life of the application.
 */
public class Closet {

	/** How long {@link #put(String, Object)} keeps an object, in ms. */
	private static final long DEFAULT_TIMEOUT = 10000;

	/**
	 * expiry is the only mutable field, and it changes only under the map's lock.
	 */
	private static class Item {
		final Object value;
		final long timeout;
		final boolean renewOnGet;
		long expiry;

		Item(Object value, long timeout, boolean renewOnGet) {
			this.value = value;
			this.timeout = timeout;
			this.renewOnGet = renewOnGet;
			this.expiry = System.currentTimeMillis() + timeout;
		}
	}

	/** Guarded by itself. */
	private static final Map<String, Item> items = new HashMap<String, Item>();

	private static Timer timer;

	private Closet() {
	}

	/**
	 * @return the object stored under a key, or <code>null</code> if there is none or it expired.
	 * The object stays stored.
	 */
	public static Object get(String key) {
		synchronized (items) {
			Item item = items.get(key);
			if (item == null) {
				return null;
			}
			long now = System.currentTimeMillis();
			// Expiry is checked here too, because the sweep runs only once a second and an expired
			// item may still be in the map.
			if (item.expiry < now) {
				items.remove(key);
				return null;
			}
			if (item.renewOnGet) {
				// Example: an item stored at 0 ms with the default 10000 ms and read at 9000 ms
				// now expires at 19000 ms.
				item.expiry = now + item.timeout;
			}
			return item.value;
		}
	}

	/**
	 * Stores an object for 10 seconds (each {@link #get(String)} renews that time).
	 */
	public static void put(String key, Object value) {
		put(key, value, DEFAULT_TIMEOUT, true);
	}

	/**
	 * Stores an object, replacing what the key held.
	 *
	 * @param timeout how long the object is kept, in ms.
	 * @param renewOnGet whether each {@link #get(String)} keeps the object for another
	 * <code>timeout</code> ms; if false only storing it again does.
	 */
	public static void put(String key, Object value, long timeout, boolean renewOnGet) {
		synchronized (items) {
			// Storing null removes the key instead of keeping a null item, so a null from get
			// always means absent or expired.
			if (value == null) {
				items.remove(key);
				return;
			}
			items.put(key, new Item(value, timeout, renewOnGet));
			startTimer();
		}
	}

	/**
	 * @return a new int array of the given length. If memory runs out, the closet is emptied and
	 * the allocation tried once more.
	 */
	public static int[] getIntArray(int length) {
		try {
			return new int[length];
		} catch (OutOfMemoryError e) {
			// Clearing drops the closet's own references so the collector can reclaim them; a
			// second OutOfMemoryError is not caught.
			synchronized (items) {
				items.clear();
			}
			return new int[length];
		}
	}

	/** Starts the timer that drops expired objects; called while holding the lock. */
	private static void startTimer() {
		if (timer != null) {
			return;
		}
		// A daemon thread, so the timer never keeps the program running; it is created once and
		// keeps running after the map is empty.
		timer = new Timer("Closet", true);
		timer.schedule(new TimerTask() {
			public void run() {
				long now = System.currentTimeMillis();
				synchronized (items) {
					Iterator<Item> i = items.values().iterator();
					while (i.hasNext()) {
						if (i.next().expiry < now) {
							i.remove();
						}
					}
				}
			}
		}, 1000, 1000);
	}
}
