package com.t4l.prefs.options;

/**
 * The option of the quality sounds are recorded in.
 */
public class SoundRecordingOption {

	/** The quality used until the user chooses one (an AudioUtilities.VALUE_QUALITY_ value). */
	public static String DEFAULT_QUALITY;
}
