package com.t4l.win;

import com.t4l.OSTricks;
import com.t4l.io.FileConverterExecutable;

import java.io.FileNotFoundException;

/**
 * Windows Media Foundation video file converter (Windows 7 or later only). attempts to convert video (or
 * audio) files into an output type (currently only mp4) using Windows Media Foundation.
 */
public class WMFFileConverter extends FileConverterExecutable {

	private static final String executableName = "WMFMovieConverter.exe";
	
	/**
	 * Accepts every suffix in getSupportedFiles as input, with "mp4" as the only output type.
	 */
	public WMFFileConverter() throws FileNotFoundException {
	    super(executableName, getSupportedFiles(), new String[] { "mp4"});
	}

	@Override
	public boolean isSupportedPlatform() {
		return OSTricks.usingWindows7OrLater;
	}

	public static boolean isPlatformSupported() {
		return OSTricks.usingWindows7OrLater;
	}

	/**
	 * The match ignores case, so "MOV" and "mov" are both accepted.
	 */
	public static boolean isSupported(String suffix) {
	    String[] supportedFiles = getSupportedFiles();
	    for(int i = 0; i < supportedFiles.length; i++) {
	        if(supportedFiles[i].equalsIgnoreCase(suffix)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Builds a new array on every call, so a caller that changes it doesn't affect later checks.
	 */
	public static String[] getSupportedFiles() {
	    return new String[] { "mov", "avi", "3g2", "3gp", "3gp2", "3gpp", "asf", "sami", "smi", "wmv", "wma", "m4a", "m4v", "mp4" };
	}
	
}
