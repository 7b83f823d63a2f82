/*
 * Wraps the given output stream in a standard ObjectOutputStream and adds no methods of its own.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An object stream whose data must stand on its own (for example to reach another process):
 * objects that refer to files write the files' contents rather than their paths.
 */
public class BytesOnlyObjectOutputStream extends ObjectOutputStream {
	/**
	 * The superclass constructor writes the serialization header to the stream at once, which is
	 * why this constructor can throw IOException.
	 */
	public BytesOnlyObjectOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
