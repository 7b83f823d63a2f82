/*
 * Custom serialization for a File. A flag marks null, followed by the file name, then either the
 * absolute path or the length and raw bytes. readObject consumes exactly the fields writeObject
 * produced, in the same order, so the two must change together.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A file that can be serialized with its contents: reading it back writes the contents to a new
 * temporary file (with the same suffix) that is deleted on exit. A null file stays null.
 */
public class SerializableFile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because writeObject and readObject write and read these fields themselves.
	 */
	private transient File file;
	private transient boolean includeContents;

	/**
	 * @param includeContents whether the file's contents are written; otherwise only its path.
	 */
	public SerializableFile(File file, boolean includeContents) {
		this.file = file;
		this.includeContents = includeContents;
	}

	public File getFile() {
		return file;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The leading boolean lets a null file round-trip without any further fields.
		out.writeBoolean(file != null);
		if (file == null) {
			return;
		}
		out.writeUTF(file.getName());
		out.writeBoolean(includeContents);
		if (!includeContents) {
			out.writeUTF(file.getAbsolutePath());
			return;
		}
		// The length is written before the bytes, so the reader knows how many bytes belong to the
		// file.
		out.writeLong(file.length());
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long left = file.length();
			while (left > 0) {
				// Reads no more than the bytes still due, so a file that grew after its length was
				// taken is cut at that length.
				int k = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (k == -1) {
					throw new IOException("The file \"" + file + "\" became shorter while it was written.");
				}
				out.write(buffer, 0, k);
				left -= k;
			}
		} finally {
			in.close();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (!in.readBoolean()) {
			file = null;
			return;
		}
		String name = in.readUTF();
		includeContents = in.readBoolean();
		if (!includeContents) {
			file = new File(in.readUTF());
			return;
		}
		long length = in.readLong();
		// A dot at index 0 does not count, so ".profile" keeps its whole name as the prefix and
		// gets no suffix. With a null suffix, File.createTempFile uses ".tmp".
		int dot = name.lastIndexOf('.');
		String prefix = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot) : null;
		// File.createTempFile rejects a prefix shorter than three characters, so "a.txt" becomes
		// prefix "a__".
		while (prefix.length() < 3) {
			prefix = prefix + "_";
		}
		file = File.createTempFile(prefix, suffix);
		file.deleteOnExit();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long left = length;
			while (left > 0) {
				// Reads exactly the recorded length, which leaves the stream positioned at the
				// next object's data.
				int k = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (k == -1) {
					throw new IOException("The stream ended inside a file.");
				}
				out.write(buffer, 0, k);
				left -= k;
			}
		} finally {
			out.close();
		}
	}
}
