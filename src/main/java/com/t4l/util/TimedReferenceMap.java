package com.t4l.util;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A map implementation that must be periodically refreshed to ensure retention. If key is not accessed
 * for a given time, it is released.
 */

public class TimedReferenceMap<K,V> extends AbstractMap<K,V> {

	/**
	 * A plain set of entries, so lookups scan every entry.
	 */
	private Set<Map.Entry<K, V>> entries = new HashSet<>();
	private int cleanUpIntervalMillis = 1000;
	private Timer cleanUpTimer = null;

	/**
	 * Standard constructor
	 * @param cleanUpIntervalMillis The number of milliseconds after no access before entry is released.
	 */
	public TimedReferenceMap(int cleanUpIntervalMillis) {
		this.cleanUpIntervalMillis = cleanUpIntervalMillis;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return entries;
	}

	@Override
	public V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException();
		}
		V existingValue = null;
		synchronized(entries) {
			// clean up key if already set
			for (Iterator<K> keyIterator = keySet().iterator(); keyIterator.hasNext() && existingValue == null;) {
				K existingKey = keyIterator.next();
				if (existingKey.equals(key)) {
					// This refreshes the old entry's access time just before it is removed.
					existingValue = get(key);
					keyIterator.remove();
				}
			}
			Map.Entry<K,V> entry = new TimedEntry<>(key, value);
			entries.add(entry);
		}
		startMaidService();
		return existingValue;
	}

	@Override
	public V get(Object key) {
		if (key == null) {
			throw new NullPointerException();
		}
		V returnValue = null;
		// Only get and put refresh lastAccessTime. containsKey or iterating entrySet leave it
		// unchanged.
		synchronized (entries) {
		for (Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();iterator.hasNext() && returnValue == null;) {
			Map.Entry<K, V> entry = iterator.next();
			if (key.equals(entry.getKey())) {
				returnValue = entry.getValue();
				// store last access
				((TimedEntry)entry).lastAccessTime = System.currentTimeMillis();
			}
		}
		}
		return returnValue;
	}

	/**
	 * Start timer to remove old entries in background.
	 */
	private void startMaidService() {
		if (cleanUpTimer == null) {
			TimerTask cleanupTask = new TimerTask() {
				@Override
				public void run() {
					cleanUp();
				}
			};
			// create "Maid Service" timer for garbage collection of keys
			cleanUpTimer = new Timer("TimedReferenceMap maid service", true);
			// A daemon timer does not keep the JVM alive. It runs cleanUp immediately and then
			// every cleanUpIntervalMillis.
			cleanUpTimer.schedule(cleanupTask, 0, cleanUpIntervalMillis);
		}
	}

	/**
	 * Clean up all entries that have not been accessed for the specified 
	 * time length. When finished, if no keys are set, stop 'maid service' 
	 * thread. Note each put() will restart this service.
	 */
	private void cleanUp() {
		long currentTime = System.currentTimeMillis();
		synchronized (entries) {
			for (Iterator<Map.Entry<K, V>> iterator = entries.iterator(); iterator.hasNext();) {
				TimedEntry<K, V> timedEntry = (TimedEntry<K, V>)iterator.next();
				// this entry has not been accessed in cleanUpIntervalMillis time. 
				if (currentTime - timedEntry.lastAccessTime >= cleanUpIntervalMillis) {
					cleanEntry(timedEntry.getKey(), timedEntry.getValue());
					iterator.remove();
				}
			}
		}
		// if key set is empty, cancel ongoing timer task.
		if (this.isEmpty()) {
			cleanUpTimer.cancel();
			// make sure to set to null, so new timer can be restarted.
			cleanUpTimer = null;
		}
	}


	/**
	 * Called during cleanup to destroy references this map may have with correlating object, ie, set null, etc.
	 */
	protected void cleanEntry(K key, V value) {
		// implementing classes can now clean out references
	}

	/**
	 * Entry that stores last time key value was accessed. Last time accessed is used to clean up unused key.
	 */
	private class TimedEntry<KK,VV> extends AbstractMap.SimpleEntry<KK, VV> {
		// stored as millis for last time this was accessed - used to check if entry should be cleaned up.
		private long lastAccessTime = System.currentTimeMillis();
		
		TimedEntry(KK key, VV value) {
			super(key, value);
		}
	}

}
