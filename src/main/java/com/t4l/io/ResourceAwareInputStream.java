package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads what a {@link ResourceAwareOutputStream} wrote; objects look up their files by resource
 * name in its map. Only the classes documents are made of are read: those of this program and
 * its libraries, and of the java.lang, java.util, java.text and java.awt packages and File (and
 * arrays of them); any other class is refused.
 */
public class ResourceAwareInputStream extends ObjectInputStream {
	private static final String[] DOCUMENT_CLASS_PREFIXES = { "com.t4l.", "com.bric.", "java.lang.", "java.util.",
			"java.text.", "java.awt.", "java.io.File" };

	private final Map<String, File> resources;

	public ResourceAwareInputStream(InputStream in, Map<String, File> resources) throws IOException {
		super(in);
		this.resources = resources == null ? new HashMap<String, File>() : resources;
	}

	/** The resource files by name. */
	public Map<String, File> getResources() {
		return resources;
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// an array is judged by its element class: "[[Ljava.lang.String;" gives "java.lang.String",
		// and "[I" gives "I", a primitive
		String name = desc.getName().replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
		if (!desc.getName().startsWith("[") || name.length() > 1) {
			boolean known = false;
			for (String p : DOCUMENT_CLASS_PREFIXES)
				known = known || name.startsWith(p);
			if (!known)
				throw new InvalidClassException(desc.getName(), "not a class documents are made of");
		}
		return super.resolveClass(desc);
	}
}
