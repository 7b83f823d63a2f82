package com.t4l.awt;

import com.t4l.Tech4Learning;
import com.t4l.io.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's library of cool shapes: the snippet and button files in the cool shapes folder.
 */
public class CoolShapes {
	/** The library of the running application (made again by {@link #initialize()}), ready for standalone tools too. */
	public static CoolShapes global = new CoolShapes(findDefaultDirectory());

	private final File directory;
	private final List<File> files = new ArrayList<File>();

	public CoolShapes(File directory) {
		this.directory = directory;
		updateFiles();
	}

	/** Makes the global library on the default folder. */
	public static synchronized void initialize() {
		global = new CoolShapes(findDefaultDirectory());
	}

	/**
	 * The "Cool Shapes" folder in the application's folder (or in the shared Tech4Learning folder
	 * before the application's folder is set up), created if missing.
	 */
	public static File findDefaultDirectory() {
		File parent = FileManager.getApplicationFolder();
		File dir = new File(parent == null ? FileManager.getT4LFolder() : parent, "Cool Shapes");
		if (!dir.exists() && !dir.mkdirs())
			System.err.println("CoolShapes: could not create \"" + dir.getAbsolutePath() + "\"");
		return dir;
	}

	/** Reads the folder again, so files saved or removed since show in the library. */
	public synchronized void updateFiles() {
		files.clear();
		File[] list = directory.listFiles();
		if (list == null)
			return;
		Arrays.sort(list);
		for (File f : list)
			if (Tech4Learning.getSnippetFileFilter().accept(f) || Tech4Learning.getButtonFileFilter().accept(f))
				files.add(f);
	}

	/** The shape files, by name. */
	public synchronized File[] getFiles() {
		return files.toArray(new File[files.size()]);
	}
}
