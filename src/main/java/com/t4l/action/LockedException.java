/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.t4l.action;

/**
 * Thrown when an action needs part of a document that another owner has locked.
 */
public class LockedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockedException(String message) {
		super(message);
	}
}
