package com.t4l.io.location;

/**
 * Chooses which locations a list shows.
 */
public interface IOLocationFilter {

	/** @return the location to show for <code>loc</code> (usually itself), or null to leave it out. */
	public IOLocation filter(IOLocation loc);
}
