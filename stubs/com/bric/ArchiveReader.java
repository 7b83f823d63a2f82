/*
 * Stand-in for com.bric.ArchiveReader, outside code that no registry serves.
 * Written from its callers (com.t4l.vb.VBAnimation, VBFrameImage) with only the
 * members they use.
 */
package com.bric;

import java.io.File;
import java.util.Hashtable;

/**
 * The shared state of the archive being read: the files extracted from it,
 * registered under their entry names so that objects deserialized afterwards
 * can find them, string properties, and the task the reading reports to.
 */
public class ArchiveReader {
	private static final Hashtable<String, File> files = new Hashtable<String, File>();
	private static final Hashtable<String, String> properties = new Hashtable<String, String>();
	private static Object taskDescription;

	/** Registers the file holding the archive entry <code>name</code>. */
	public static void putFile(String name, File file) {
		files.put(name, file);
	}

	/** @return the file registered under <code>name</code>, or null. */
	public static File getFile(String name) {
		return files.get(name);
	}

	public static void setProperty(String key, String value) {
		properties.put(key, value);
	}

	/** @return the property's value, or null if it is not set. */
	public static String getProperty(String key) {
		return properties.get(key);
	}

	/** Sets the task that the archive being read belongs to (may be null). */
	public static void putTaskDescription(Object task) {
		taskDescription = task;
	}

	/**
	 * Forgets the registered files, the properties and the task once an
	 * archive has been read. The files themselves are kept on disk: the objects
	 * read refer to them.
	 */
	public static void clear() {
		files.clear();
		properties.clear();
		taskDescription = null;
	}
}
