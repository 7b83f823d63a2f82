/*
 * A File for the same path whose write, delete and rename checks always refuse. It can also hold a
 * separate name to show the user.
 */
package com.t4l.io;

import java.io.File;

/**
 * A file that the program only reads: it refuses to be written, renamed or deleted through this
 * object. It may carry a name to show the user in place of its file name (see
 * {@link MiscIO#getLocalizedFilename(File)}).
 */
public class ReadOnlyFile extends File {

	private static final long serialVersionUID = 1L;

	/**
	 * Only stored and returned; getName is not overridden and still gives the real file name.
	 */
	private String displayName;

	public ReadOnlyFile(File file) {
		// Only the path is copied, so later changes to the given File object do not reach this
		// one.
		super(file.getPath());
	}

	/** Sets the name to show the user for this file; null for the file's own name. */
	public void setName(String name) {
		displayName = name;
	}

	/** @return the name set with {@link #setName(String)}, or null. */
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean canWrite() {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean renameTo(File dest) {
		return false;
	}
}
