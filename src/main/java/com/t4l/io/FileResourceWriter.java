/*
 * Streams a file's bytes into any output stream and reports the file's extension, for use as a
 * ResourceManager.ResourceWriter. Equality and hash codes both go by the absolute path, so a
 * relative and an absolute File for the same place count as one writer.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A resource whose data is a file. Two writers of the same file are equal.
 */
public class FileResourceWriter implements ResourceManager.ResourceWriter {
	private final File file;

	public FileResourceWriter(File file) {
		if (file == null) {
			throw new NullPointerException();
		}
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void write(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int k;
			while ((k = in.read(buffer)) != -1) {
				out.write(buffer, 0, k);
			}
		} finally {
			in.close();
		}
	}

	public String getSuffix() {
		String name = file.getName();
		int i = name.lastIndexOf('.');
		// No suffix when the name has no dot, starts with one (".profile" has i == 0), or ends
		// with one ("a." gives null).
		if (i <= 0 || i == name.length() - 1) {
			return null;
		}
		return name.substring(i + 1);
	}

	public boolean equals(Object obj) {
		return obj instanceof FileResourceWriter && ((FileResourceWriter) obj).file.getAbsoluteFile().equals(
				file.getAbsoluteFile());
	}

	public int hashCode() {
		return file.getAbsoluteFile().hashCode();
	}
}
