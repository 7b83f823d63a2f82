/*
 * Gives each resource a unique name, ignoring case, and keeps it in insertion order. Reserved
 * names are skipped. When a document is saved, writeResources stores each resource as a zip entry
 * of its name. addResource reuses the name of an equal writer, so equal data is stored only once.
 * addUniqueResource always makes a new entry.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the resources (files such as images) that a document refers to while it is written,
 * each under a name that is unique within the document, so that they can be stored beside the
 * document as zip entries of those names.
 */
public class ResourceManager {

	/** Writes the data of one resource. */
	public interface ResourceWriter {
		void write(OutputStream out) throws IOException;

		/** The file name suffix (without the dot) of the resource, or null. */
		String getSuffix();
	}

	/**
	 * Keyed by the final unique name; LinkedHashMap keeps the order in which resources were added.
	 */
	private final Map<String, ResourceWriter> resources = new LinkedHashMap<String, ResourceWriter>();
	/**
	 * Keyed by the lower-case name, so reserving "Doc.xml" also blocks "doc.XML".
	 */
	private final Map<String, String> reservedNames = new LinkedHashMap<String, String>();

	/** Names that resources must not take (such as the names of the document's own entries). */
	public void reserveName(String name) {
		reservedNames.put(name.toLowerCase(), name);
	}

	/**
	 * Adds a resource under a name made from the given one. A resource equal to one added before
	 * keeps that resource's name.
	 *
	 * @return the name of the resource.
	 */
	public synchronized String addResource(String name, ResourceWriter writer) {
		// Matching uses the writer's equals, so two writers only share a name if their class
		// defines equality that way. The scan is linear in the number of resources.
		for (Map.Entry<String, ResourceWriter> entry : resources.entrySet()) {
			if (entry.getValue().equals(writer)) {
				return entry.getKey();
			}
		}
		return addUniqueResource(name, writer);
	}

	/**
	 * Adds a resource under a new name made from the given one.
	 *
	 * @return the name of the resource.
	 */
	public synchronized String addUniqueResource(String name, ResourceWriter writer) {
		String suffix = writer.getSuffix();
		String base = clean(name, suffix);
		// Example: name "My Photo.png" with suffix "png" becomes base "My_Photo" and extension
		// ".png". If "my_photo.png" is taken, the loop tries "My_Photo-2.png", then "-3", and so
		// on.
		String ext = (suffix == null || suffix.length() == 0) ? "" : "." + clean(suffix, null);
		String candidate = base + ext;
		for (int i = 2; isTaken(candidate); i++) {
			candidate = base + "-" + i + ext;
		}
		resources.put(candidate, writer);
		return candidate;
	}

	/**
	 * Both checks ignore case, so names that differ only in case are never both given out.
	 */
	private boolean isTaken(String name) {
		String lower = name.toLowerCase();
		if (reservedNames.containsKey(lower)) {
			return true;
		}
		for (String key : resources.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** Keeps letters, digits, '-' and '_' of a name, without the given suffix. */
	private static String clean(String name, String suffix) {
		if (name == null) {
			name = "";
		}
		if (suffix != null && name.toLowerCase().endsWith("." + suffix.toLowerCase())) {
			// Removes the suffix and its dot from the end, matching without regard to case.
			name = name.substring(0, name.length() - suffix.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only ASCII letters and digits are kept, so non-ASCII letters are dropped. A name
			// left empty becomes "resource".
			if (c < 128 && (Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
				sb.append(c);
			} else if (c == '.' || c == ' ') {
				sb.append('_');
			}
		}
		if (sb.length() == 0) {
			sb.append("resource");
		}
		return sb.toString();
	}

	/** The resources by name, in the order they were added. */
	public synchronized Map<String, ResourceWriter> getResources() {
		return new LinkedHashMap<String, ResourceWriter>(resources);
	}

	/** Writes each resource as a zip entry of its name. */
	public void writeResources(ZipOutputStream zipOut) throws IOException {
		// Iterates a copy, so a resource added during the writing is not written in this pass.
		for (Map.Entry<String, ResourceWriter> entry : getResources().entrySet()) {
			zipOut.putNextEntry(new ZipEntry(entry.getKey()));
			entry.getValue().write(zipOut);
			zipOut.closeEntry();
		}
	}
}
