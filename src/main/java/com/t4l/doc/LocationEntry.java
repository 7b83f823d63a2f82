/*
 * Pairs an opened document location with the time it was opened, both fixed at construction.
 */
package com.t4l.doc;

import com.t4l.io.location.IOLocation;

/**
 * A document of a {@link RecentDocumentList} and when it was opened.
 */
public class LocationEntry {
	public final IOLocation file;
	/** When the document was opened, in milliseconds since 1970. */
	public final long date;

	public LocationEntry(IOLocation file, long date) {
		this.file = file;
		this.date = date;
	}
}
