/*
 * Base class for file converters. It stores the input and output suffixes as sorted, lower-case,
 * read-only sets fixed at construction, and leaves platform support and the conversion itself to
 * subclasses. Callers can match a file's suffix against these sets before calling convert.
 */
package com.t4l.io;

import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts files from one format into another, for example movies into mp4 files. A converter
 * tells which file types (suffixes, in lower case) it reads and writes.
 */
public abstract class AbstractFileConverter {

	private final Set<String> inputFileTypes;
	private final Set<String> outputFileTypes;

	/**
	 * @param inputFileTypes the suffixes of the files this converter reads.
	 * @param outputFileTypes the suffixes of the files this converter writes.
	 */
	protected AbstractFileConverter(String[] inputFileTypes, String[] outputFileTypes) {
		// Both arrays must be non-null; each suffix is lower-cased once here so that later lookups
		// need not care about case.
		this.inputFileTypes = toSet(inputFileTypes);
		this.outputFileTypes = toSet(outputFileTypes);
	}

	private static Set<String> toSet(String[] types) {
		Set<String> set = new TreeSet<String>();
		// Lower-casing collapses duplicates, so "MP4" and "mp4" become the single entry mp4; the
		// TreeSet also keeps the entries sorted.
		for (String type : types)
			set.add(type.toLowerCase());
		// The read-only view lets the getters hand out the set without callers being able to
		// change it.
		return Collections.unmodifiableSet(set);
	}

	/** @return the suffixes (in lower case) of the files this converter reads. */
	public Set<String> getInputFileTypes() {
		return inputFileTypes;
	}

	/** @return the suffixes (in lower case) of the files this converter writes. */
	public Set<String> getOutputFileTypes() {
		return outputFileTypes;
	}

	/** @return whether this converter works on the running platform. */
	public abstract boolean isSupportedPlatform();

	/**
	 * Converts a file; the type of the new file is given by the suffix of <code>dest</code>.
	 *
	 * @param source the file to convert.
	 * @param dest the file to write.
	 * @param settings settings of the conversion, or null for the converter's defaults.
	 * @param task reports the progress and may cancel the conversion, or null.
	 */
	public abstract void convert(File source, File dest, Map<String, Object> settings, TaskDescription task) throws IOException;
}
