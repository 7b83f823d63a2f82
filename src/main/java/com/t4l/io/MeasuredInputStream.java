/*
 * Wraps any input stream and keeps a running count of the bytes that reads and skips deliver.
 * Subclasses override countChanged to react to each change. mark and reset save and restore the
 * count along with the wrapped stream's position, so the count always matches where the stream is.
 */
package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read (and skipped) through it, for example to show how
 * far a reader has come through a file.
 */
public class MeasuredInputStream extends FilterInputStream {

	private long bytesRead = 0;
	private long mark = -1;

	public MeasuredInputStream(InputStream in) {
		super(in);
	}

	/** @return the number of bytes read or skipped so far. */
	public synchronized long getBytesRead() {
		return bytesRead;
	}

	@Override
	public int read() throws IOException {
		int k = super.read();
		// End of stream (-1) and reads of zero bytes leave the count unchanged.
		if (k != -1)
			count(1);
		return k;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int k = super.read(b, off, len);
		if (k > 0)
			count(k);
		return k;
	}

	@Override
	public long skip(long n) throws IOException {
		long k = super.skip(n);
		if (k > 0)
			count(k);
		return k;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		mark = bytesRead;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		// mark stays -1 until mark() has been called; a reset before that leaves the count as it
		// is.
		if (mark != -1) {
			bytesRead = mark;
			countChanged();
		}
	}

	/**
	 * Only the addition holds this stream's lock; countChanged runs after the lock is released.
	 */
	private void count(long n) {
		synchronized (this) {
			bytesRead += n;
		}
		countChanged();
	}

	/** Called (outside any lock) each time the count of bytes read changes. */
	protected void countChanged() {
	}
}
