/*
 * Defines one callback that yields a serializable resource, which may fail with any exception.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

/**
 * Produces a resource (for example the data of a file) that an action publishes so that other
 * copies of the document can perform the same action.
 */
public interface CollaborationResourceGenerator {
	Serializable generate() throws Exception;
}
