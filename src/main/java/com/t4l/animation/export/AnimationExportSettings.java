package com.t4l.animation.export;

import com.t4l.animation.MovieToolkit;

/**
 * The settings an animation is exported with: an option string naming them, such as
 * "podcast", "presentation" or "uncompressed" (the toolkit's default settings for such a movie)
 * or "user_choice" (settings the user chose).
 */
public class AnimationExportSettings {
	private String option = "";

	public void setOption(String option) {
		// Mapping null to an empty string means getOption never calls a method on null.
		this.option = option == null ? "" : option;
	}

	/** @return USER_CHOICE if the option names it (in any case), else DEFAULT. */
	public MovieToolkit.ExportType getOption() {
		// For example, "User_Choice" gives USER_CHOICE, while "podcast" or an empty option gives
		// DEFAULT.
		return option.equalsIgnoreCase(MovieToolkit.ExportType.USER_CHOICE.name()) ? MovieToolkit.ExportType.USER_CHOICE
				: MovieToolkit.ExportType.DEFAULT;
	}
}
