package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

/**
 * A library that reads or writes movies of some types (for example GIF animations). Toolkits are
 * registered with {@link MovieUtilities#addMovieToolkit(MovieToolkit)}, which asks each in turn.
 */
public interface MovieToolkit {

	/** How the settings of an exported movie are chosen. */
	public static enum ExportType {
		/** The toolkit's default settings. */
		DEFAULT,
		/** Settings the user chooses. */
		USER_CHOICE
	}

	/** @return the suffixes of the movie files this toolkit reads. */
	public String[] getReadableFileSuffixes();

	/**
	 * Lets the user change the settings of exported movies of a type.
	 *
	 * @return true if this toolkit handled the request.
	 */
	public boolean showSettingsDialog(String fileSuffix, ExportType type, Frame host, Animation animation,
			PreferenceManager prefs);

	/**
	 * @return an importer of the frames of the file, or null if this toolkit can't read it.
	 */
	public FrameImporter getFrameImporter(File file);

	/**
	 * Exports an animation as a movie file of the given type.
	 *
	 * @return the file written.
	 */
	public File exportMovie(Animation animation, TaskDescription taskDescription, String fileSuffix, ExportType type,
			PreferenceManager prefs, Component host);
}
