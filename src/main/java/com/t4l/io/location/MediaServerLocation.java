/*
 * Shows the media server's templates folder as a location; the folder and each template differ
 * only in whether a file name is set. Listing asks the server for the folder's names, and reading
 * opens that template's URL.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.swing.library.MediaServer;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.io.InputStream;

/**
 * The shared templates of the {@link MediaServer}: a folder whose children are its template
 * files.
 */
public class MediaServerLocation extends IOLocation {
	static final String FOLDER = "templates";
	private final String title;
	/** The template's file name, or null for the folder. */
	private final String file;

	/** @param title the name to show for the folder. */
	public MediaServerLocation(String title) {
		this(title, null);
	}

	private MediaServerLocation(String title, String file) {
		this.title = title;
		this.file = file;
	}

	public String getName() {
		return file == null ? title : file;
	}

	public String getPath() {
		// For example "list/templates" for the folder and "files/templates/NAME" for a template,
		// both after the server's base URL.
		return MediaServer.getBaseURL() + (file == null ? "list/" + FOLDER : "files/" + FOLDER + "/" + file);
	}

	public boolean isDirectory() {
		return file == null;
	}

	public IOLocation getParent() {
		return file == null ? null : new MediaServerLocation(title);
	}

	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) throws IOException {
		String[] names = MediaServer.list(FOLDER);
		// Each template keeps the folder's title, so its parent shows the same name.
		for (int i = 0; i < names.length && (cancellable == null || !cancellable.isCancelled()); i++)
			dest.add(new MediaServerLocation(title, names[i]));
	}

	public InputStream createInputStream() throws IOException {
		return MediaServer.open(MediaServer.getURL(FOLDER, file));
	}
}
