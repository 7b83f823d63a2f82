/*
 * Drives QuickTime for Java through reflection to open a source movie and export it to the
 * destination's type. Both isSupportedPlatform and convert rely on QTMiddleMan's cached probe.
 */
package com.t4l.qt;

import com.t4l.io.AbstractFileConverter;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Converts movies with QuickTime for Java: the source movie is opened and saved again as a file of
 * the type of the destination's suffix ("mov", or "mp4"/"mpg4" for MPEG-4). QuickTime for Java is
 * reached by reflection, so this class loads whether or not it is installed; converting needs
 * {@link QTMiddleMan#isQTJavaWorking()}.
 */
public class QTMovieConverter extends AbstractFileConverter {

	public QTMovieConverter() {
		super(new String[] { "mov", "avi", "mp4", "m4v", "dv", "mpg", "3gp" }, new String[] { "mov", "mpg4", "mp4" });
	}

	@Override
	public boolean isSupportedPlatform() {
		return QTMiddleMan.isQTJavaWorking();
	}

	/** @return the QuickTime code of a four letter type, for example "mpg4". */
	private static int fourCharCode(String s) {
		// Packs four characters big-endian into an int, with the first character in the top byte.
		// Each character is expected to fit in one byte, or it spills into its neighbour.
		return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
	}

	@Override
	public void convert(File source, File dest, Map<String, Object> settings, TaskDescription task) throws IOException {
		if (!QTMiddleMan.isQTJavaWorking())
			throw new IOException("QuickTime for Java is not available");
		String suffix = MiscIO.getSuffix(dest.getName(), true);
		// Any suffix other than "mov", including "mp4" and "mpg4", exports as MPEG-4.
		int fileType = fourCharCode("mov".equals(suffix) ? "MooV" : "mpg4");
		try {
			Class<?> qtFileClass = Class.forName("quicktime.io.QTFile");
			Class<?> openMovieFileClass = Class.forName("quicktime.io.OpenMovieFile");
			Class<?> movieClass = Class.forName("quicktime.std.movies.Movie");
			// The chain is: a QTFile for the source, an OpenMovieFile opened for reading, a Movie
			// loaded from it, then convertToFile into a QTFile for the destination.
			Object in = qtFileClass.getConstructor(File.class).newInstance(source);
			Object openFile = openMovieFileClass.getMethod("asRead", qtFileClass).invoke(null, in);
			Object movie = movieClass.getMethod("fromFile", openMovieFileClass).invoke(null, openFile);
			Object out = qtFileClass.getConstructor(File.class).newInstance(dest);
			// creator "TVOD" (QuickTime Player), script tag -1 (the system script)
			movieClass.getMethod("convertToFile", qtFileClass, int.class, int.class, int.class).invoke(movie, out,
					Integer.valueOf(fileType), Integer.valueOf(fourCharCode("TVOD")), Integer.valueOf(-1));
		} catch (Exception e) {
			// Every failure in the reflective calls, including exceptions QuickTime throws inside
			// an invoked method, becomes one IOException that names the source and keeps the
			// original as its cause.
			IOException e2 = new IOException("QuickTime could not convert \"" + source.getName() + "\"");
			e2.initCause(e);
			throw e2;
		}
		// The task is finished only after a successful export; a failure leaves it as it was.
		if (task != null)
			task.finish();
	}
}
