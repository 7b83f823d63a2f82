/*
 * Wraps a stream in buffering and counts the bytes taken through read and skip. On reset the count
 * goes back to its value at mark, so it always matches the position in the wrapped data.
 */
package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a zipped document (XML and resources) as it is read, counting the bytes read so
 * far.
 */
public class XMLZipInputStream extends FilterInputStream {
	private long position = 0;
	private long mark = 0;

	public XMLZipInputStream(InputStream in) {
		// Adds buffering only when the stream is not already buffered. Buffering also makes mark
		// and reset work.
		super(in instanceof BufferedInputStream ? in : new BufferedInputStream(in));
	}

	/** The number of bytes read so far. */
	public long getPosition() {
		return position;
	}

	public int read() throws IOException {
		int k = super.read();
		if (k != -1) {
			// -1 at the end of the stream adds nothing to the count.
			position++;
		}
		return k;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int k = super.read(b, off, len);
		// -1 at the end of the stream and 0 for a zero-length request both leave the count
		// unchanged.
		if (k > 0) {
			position += k;
		}
		return k;
	}

	public long skip(long n) throws IOException {
		long k = super.skip(n);
		position += k;
		return k;
	}

	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		mark = position;
	}

	public synchronized void reset() throws IOException {
		super.reset();
		position = mark;
	}
}
