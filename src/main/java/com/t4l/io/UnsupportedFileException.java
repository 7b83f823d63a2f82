/*
 * An IOException kind that marks data the reader does not support, so callers can tell it apart
 * from other read failures.
 */
package com.t4l.io;

import java.io.IOException;

/**
 * Thrown when a file cannot be read because its kind of data is not supported.
 */
public class UnsupportedFileException extends IOException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFileException(String message) {
		this(message, null);
	}

	/**
	 * @param fileName the name of the file that could not be read.
	 */
	public UnsupportedFileException(String message, String fileName) {
		super(message);
	}
}
