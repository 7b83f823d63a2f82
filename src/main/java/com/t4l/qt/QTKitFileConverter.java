/*
 * Describes the QTKit helper program as a converter from common movie types to mp4, usable only on
 * a Mac.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.io.FileConverterExecutable;

import java.io.FileNotFoundException;

/**
 * Converts movies into mp4 files with the QTKit helper program of Mac OS X
 * (<code>QTKitFileConverter</code>).
 */
public class QTKitFileConverter extends FileConverterExecutable {

	private static final String executableName = "QTKitFileConverter";

	public QTKitFileConverter() throws FileNotFoundException {
		super(executableName, new String[] { "mov", "m4v", "mp4", "avi", "dv", "3gp" }, new String[] { "mp4" });
	}

	@Override
	public boolean isSupportedPlatform() {
		return isPlatformSupported();
	}

	/**
	 * Static, so callers can test the platform without constructing, since the constructor can
	 * throw FileNotFoundException.
	 */
	public static boolean isPlatformSupported() {
		return OSTricks.usingMac;
	}
}
