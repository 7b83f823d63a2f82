/*
 * Turns a stream of Java-serialized strings into a plain byte stream. On the first read or
 * available call, every string in the source is deserialized, joined in order and encoded as
 * UTF-8, and all later reads are served from that buffer. Any serialized object that is not a
 * string, null included, ends the read with an IOException. Closing closes the source.
 */
package com.t4l.doc.swing;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.Charset;

/**
 * The text of the older documents' "main.xml" entry, which holds the XML as serialized Java
 * strings (one or more, one after another), given as the UTF-8 bytes of that text.
 */
public class StringReadingInputStream extends InputStream {
	private final InputStream source;
	private ByteArrayInputStream bytes;

	public StringReadingInputStream(InputStream source) {
		this.source = source;
	}

	private ByteArrayInputStream getBytes() throws IOException {
		if (bytes == null) {
			StringBuilder sb = new StringBuilder();
			// Creating the ObjectInputStream reads the serialization header at once, so this first
			// read fails with an exception if the source has no header.
			ObjectInputStream in = new ObjectInputStream(source) {
				// Strings are read without a class lookup, so any class asked for is refused.
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
					throw new InvalidClassException(desc.getName(), "Expected a string");
				}

				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "Expected a string");
				}
			};
			try {
				while (true) {
					Object obj;
					try {
						obj = in.readObject();
					} catch (EOFException e) {
						// The end of the source marks the last string, so an empty body gives an
						// empty stream.
						break;
					}
					if (!(obj instanceof String)) {
						throw new IOException("Expected a string, not " + (obj == null ? "null" : obj.getClass().getName()));
					}
					sb.append((String) obj);
				}
			} catch (ClassNotFoundException e) {
				// Wraps the class error so that callers only ever see IOExceptions, and keeps the
				// original as the cause.
				IOException ioe = new IOException(e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
			bytes = new ByteArrayInputStream(sb.toString().getBytes(Charset.forName("UTF-8")));
		}
		return bytes;
	}

	public int read() throws IOException {
		return getBytes().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return getBytes().read(b, off, len);
	}

	public int available() throws IOException {
		return getBytes().available();
	}

	public void close() throws IOException {
		source.close();
	}
}
