/*
 * Signals that the user cancelled an operation, as an unchecked exception that always carries the
 * same fixed message.
 */
package com.t4l;

/**
 * An unchecked exception thrown when the user cancels an operation (closes a dialog, presses a
 * cancel button, or cancels a task). Callers catch it to end the operation quietly.
 */
public class UserCancelledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		super("The user cancelled this operation.");
	}
}
