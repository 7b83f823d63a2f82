/*
 * Exports animations through MovieUtilities in several movie types, passing the requested suffix
 * on to the toolkit. Each type is editable: editMovieType opens the toolkit's dialog for
 * USER_CHOICE settings, which an export with the "user_choice" option then uses. A toolkit's
 * UnsupportedOperationException is rethrown as a MovieExportException.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Exports animations as movies through the QuickTime movie toolkit of {@link MovieUtilities}
 * (used only where QuickTime for Java works), in the types QuickTime writes. Each type's
 * settings can be changed by the user.
 */
public class QTAnimationExporter extends AnimationExporter {

	public QTAnimationExporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties) {
		super(appFrame, properties);
	}

	@Override
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		// The third slot stays null, as it does for GIF.
		return new Object[] { Strings.Get("BricAnimationExporter.videoDescription"),
				Strings.Get("BricAnimationExporter.audioDescription"), null };
	}

	@Override
	public boolean isMovieTypeEditable(String type) {
		// Returning true enables the settings button in ExportAnimationPanel for every type this
		// exporter lists.
		return true;
	}

	/** Shows the toolkit's settings dialog for the type; returns when the user closed it. */
	@Override
	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		MovieUtilities.initialize();
		// The dialog always edits the USER_CHOICE settings, never the defaults, and the prefs
		// argument is not passed on.
		MovieUtilities.showSettingsDialog(type, MovieToolkit.ExportType.USER_CHOICE, host, animation, true);
		return true;
	}

	@Override
	protected IOLocation getDestination() {
		return getDestination("mov");
	}

	@Override
	protected File exportAsTempFile(Animation animation, TaskDescription taskDescription, String suffix,
			MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp) throws MovieExportException {
		MovieUtilities.initialize();
		try {
			// Unlike the GIF exporter, this passes the caller's suffix through, so the toolkit
			// picks the container from it.
			return MovieUtilities.exportMovie(animation, taskDescription.createSubTask(0), suffix, settings, comp);
		} catch (UnsupportedOperationException e) {
			throw new MovieExportException(e.getMessage(), e);
		}
	}

	@Override
	public String getType() {
		return Strings.Get("PixieExportDialog.type.movie");
	}

	@Override
	public String[] getExportFormats() {
		// ExportAnimationPanel shows these as MOV, MP4, 3GP, AVI and DV, and lower-cases the
		// choice back to one of them.
		return new String[] { "mov", "mp4", "3gp", "avi", "dv" };
	}

	/** The settings are changed in the toolkit's own dialogs. */
	@Override
	public void install(InspectorLayout layout) {
	}

	@Override
	public void updateControls() {
	}
}
