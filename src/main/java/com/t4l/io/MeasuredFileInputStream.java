/*
 * Turns MeasuredInputStream's byte count into a fraction of the file's length and reports it. Each
 * time the count changes, countChanged builds one ProgressEvent from getProgress and hands it to
 * every registered listener on the reading thread.
 */
package com.t4l.io;

import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a file, counting the bytes read and telling {@link ProgressListener}s how much of the
 * file has been read so far (as a fraction of its length).
 */
public class MeasuredFileInputStream extends MeasuredInputStream {

	private final long length;
	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	public MeasuredFileInputStream(File file) throws IOException {
		super(new FileInputStream(file));
		// The length is taken once, when the stream opens; if the file changes size while it is
		// read, getProgress caps the fraction at 1.
		length = file.length();
	}

	/** @return the length of the file, in bytes. */
	public long getLength() {
		return length;
	}

	/** @return the fraction of the file read so far, from 0 to 1. */
	public float getProgress() {
		// An empty file (or one whose length reads as 0) counts as fully read, which also avoids
		// dividing by zero.
		if (length <= 0)
			return 1f;
		return Math.min(1f, ((float) getBytesRead()) / length);
	}

	/**
	 * Adds a listener told about every read. Exceptions the listener throws (for example to
	 * cancel) pass through to the reader.
	 */
	public void addProgressListener(ProgressListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	@Override
	protected void countChanged() {
		ProgressListener[] array;
		synchronized (listeners) {
			if (listeners.isEmpty())
				return;
			// The listeners are copied under the lock and called outside it, so a listener can add
			// listeners while it is being called.
			array = listeners.toArray(new ProgressListener[listeners.size()]);
		}
		ProgressEvent e = new ProgressEvent(this, getProgress());
		for (int i = 0; i < array.length; i++)
			array[i].stateChanged(e);
	}
}
