/*
 * An object input stream that carries a map from resource names to files. Objects read from it can
 * find their resource files through that map.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads what a {@link ResourceAwareOutputStream} wrote; objects look up their files by resource
 * name in its map.
 */
public class ResourceAwareInputStream extends ObjectInputStream {
	private final Map<String, File> resources;

	public ResourceAwareInputStream(InputStream in, Map<String, File> resources) throws IOException {
		super(in);
		// A null map is replaced by an empty one, so getResources never returns null.
		this.resources = resources == null ? new HashMap<String, File>() : resources;
	}

	/** The resource files by name. */
	public Map<String, File> getResources() {
		return resources;
	}
}
