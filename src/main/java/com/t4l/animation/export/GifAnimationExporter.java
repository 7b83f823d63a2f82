/*
 * Exports an animation as an animated GIF. It checks the size with canExport and always asks
 * MovieUtilities for the "gif" type, whatever suffix it is given. It offers no settings: its type
 * is not editable and its controls are empty. A toolkit's UnsupportedOperationException is
 * rethrown as a MovieExportException.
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
 * Exports animations as animated GIFs, written by the GIF movie toolkit of
 * {@link MovieUtilities}. GIFs hold no sound.
 */
public class GifAnimationExporter extends AnimationExporter {

	/** The largest width or height a GIF can have. */
	private static final int MAX_SIZE = 0xffff;

	public GifAnimationExporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties) {
		super(appFrame, properties);
	}

	/** @return whether the animation can be a GIF of this size: it has frames and the size fits. */
	public static boolean canExport(Animation animation, int width, int height) {
		// For example, a 70000 x 100 animation, or one with no frames, gives false, while 65535 x
		// 1 passes.
		return animation.getFrameCount() > 0 && width > 0 && height > 0 && width <= MAX_SIZE && height <= MAX_SIZE;
	}

	@Override
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		// Only the first slot is filled. QTAnimationExporter puts its audio description in the
		// second slot, which stays null here.
		return new Object[] { Strings.Get("BricAnimationExporter.videoDescription"), null, null };
	}

	@Override
	public boolean isMovieTypeEditable(String type) {
		// Returning false leaves the settings button in ExportAnimationPanel disabled for GIF.
		return false;
	}

	@Override
	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		return false;
	}

	@Override
	protected IOLocation getDestination() {
		return getDestination("gif");
	}

	@Override
	protected File exportAsTempFile(Animation animation, TaskDescription taskDescription, String suffix,
			MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp) throws MovieExportException {
		// The toolkits are initialized before every export, because this method cannot assume an
		// earlier call did it.
		MovieUtilities.initialize();
		try {
			// The type is fixed to "gif", so the given suffix plays no part. The toolkit gets
			// sub-task 0 of the task for its progress.
			return MovieUtilities.exportMovie(animation, taskDescription.createSubTask(0), "gif", settings, comp);
		} catch (UnsupportedOperationException e) {
			throw new MovieExportException(e.getMessage(), e);
		}
	}

	@Override
	public String getType() {
		return Strings.Get("AnimationExport.Gif");
	}

	@Override
	public String[] getExportFormats() {
		// ExportAnimationPanel lists this as "GIF".
		return new String[] { "gif" };
	}

	/** GIFs have no settings. */
	@Override
	public void install(InspectorLayout layout) {
	}

	@Override
	public void updateControls() {
	}
}
