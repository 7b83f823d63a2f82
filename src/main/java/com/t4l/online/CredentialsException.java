/*
 * Being an IOException, it passes through the same throws clauses and catch blocks as network
 * errors.
 */
package com.t4l.online;

import java.io.IOException;

/**
 * An online service refused the user name and password (or had none to check).
 */
public class CredentialsException extends IOException {
	private static final long serialVersionUID = 1L;

	public CredentialsException(String message) {
		super(message);
	}
}
