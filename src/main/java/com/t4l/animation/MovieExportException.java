/*
 * A checked exception with an optional message and cause. The exporters wrap a toolkit's
 * UnsupportedOperationException in it, keeping that exception as the cause.
 */
package com.t4l.animation;

/**
 * Thrown when an animation can't be exported as a movie.
 */
public class MovieExportException extends Exception {
	private static final long serialVersionUID = 1L;

	public MovieExportException() {
	}

	public MovieExportException(String message) {
		super(message);
	}

	public MovieExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
