/*
 * Sets the contract for objects that move heavy data to a cache file and back, and the CacheState
 * rule for combining the states of an object's parts.
 */
package com.t4l.awt;

/**
 * An object that can move its heavy data (usually images) out of memory and into a cache file,
 * and restore it when it is needed again.
 */
public interface Cacheable {

	/** Where an object's heavy data currently lives. */
	public static enum CacheState {
		/** The object holds nothing worth caching. */
		NOT_APPLICABLE,
		/** The heavy data is in a cache file, not in memory. */
		CACHED,
		/** The heavy data is in memory. */
		UNCACHED;

		/**
		 * The state of an object made of two parts: a part that is not applicable does not count,
		 * and a part held in memory makes the whole uncached.
		 */
		public CacheState combine(CacheState other) {
			if (other == null || other == NOT_APPLICABLE)
				return this;
			if (this == NOT_APPLICABLE)
				return other;
			// For example, CACHED with UNCACHED gives UNCACHED, CACHED with NOT_APPLICABLE gives
			// CACHED, and null counts as NOT_APPLICABLE.
			if (this == UNCACHED || other == UNCACHED)
				return UNCACHED;
			return CACHED;
		}
	}

	/** Moves the heavy data out of memory. */
	public void cache();

	/** Brings the heavy data back into memory. */
	public void uncache();

	/** Whether the heavy data is currently out of memory. */
	public boolean isCached();

	/** The current state of the heavy data. */
	public CacheState getCacheState();
}
