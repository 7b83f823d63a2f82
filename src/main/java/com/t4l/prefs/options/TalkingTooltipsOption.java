package com.t4l.prefs.options;

/**
 * The option that has tooltips spoken aloud (see {@link com.t4l.audio.tts.TalkingInterface}).
 */
public class TalkingTooltipsOption {

	/** The roaming preference that holds it ("true" or "false"). */
	public static final String TI_PREFERENCE_KEY = "TalkingTooltipsOption.talk";
}
