/*
 * Signals an internal inconsistency or bad argument with a message, as an unchecked exception that
 * callers need not declare.
 */
package com.t4l;

/**
 * An unchecked exception for an internal problem (an inconsistent state or an invalid
 * argument) that the user cannot fix, as opposed to a problem with the user's files or input.
 */
public class TechnicalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TechnicalException(String message) {
		super(message);
	}
}
