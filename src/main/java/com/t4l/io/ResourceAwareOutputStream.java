/*
 * An object output stream that carries a ResourceManager. Objects written to it can register their
 * resources there while they are written.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An object stream that writes a document's values: objects that refer to files add them to
 * its {@link ResourceManager} and write only the resource names.
 */
public class ResourceAwareOutputStream extends ObjectOutputStream {
	private final ResourceManager resourceManager;

	public ResourceAwareOutputStream(OutputStream out, ResourceManager resourceManager) throws IOException {
		super(out);
		// The manager is stored as given, with no null check.
		this.resourceManager = resourceManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}
}
