/*
 * Loads images from class path resources relative to this class's package, caches each one by
 * path, and wraps them as icons. It also builds the suffix-based file filters for the document and
 * image formats. getIcon goes through getImage, so every icon of one path shares a single cached
 * image while each icon object is new. The filters take suffixes without a leading dot and a
 * display name from Strings.
 */
package com.t4l;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.SuffixFilenameFilter;
import com.t4l.util.Strings;

/**
 * Resources and file types shared by the Tech4Learning applications: images and icons on the
 * class path (paths are relative to the <code>com/t4l</code> package, for example
 * <code>"animation/resources/play.png"</code>) and the file filters of the document formats.
 */
public class Tech4Learning {

	/** The suffix of VideoBlender documents. */
	public static final String VBD_FILE = "vbd";

	/** The suffix of Frames documents. */
	private static final String FRAMES_FILE = "frames";

	/** The suffix of snippets (clip art saved as a document). */
	private static final String SNIPPET_FILE = "snippet";

	/** The suffix of buttons (snippets used as buttons). */
	private static final String BUTTON_FILE = "button";

	/** The image windows show as their icon (on systems other than the Mac); may be null. */
	public static Image frameIconImage;

	/** Images already read, by path; guarded by itself. */
	private static final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();

	private Tech4Learning() {
	}

	/**
	 * @param path a path relative to the <code>com/t4l</code> package.
	 * @return the image, or <code>null</code> if there is no such resource. Each path is read once;
	 * later calls return the same image.
	 */
	public static BufferedImage getImage(String path) {
		// Holding the lock for the whole load means that two threads asking for the same path read
		// it only once.
		synchronized (images) {
			BufferedImage image = images.get(path);
			if (image == null) {
				// Class.getResource resolves a relative path against this class's package, and a
				// path starting with "/" against the class path root.
				URL url = Tech4Learning.class.getResource(path);
				image = Utilities.loadImage(url);
				// A failed load is not cached, so a missing resource is looked up again on every
				// call.
				if (image != null) {
					images.put(path, image);
				}
			}
			return image;
		}
	}

	/**
	 * @param path a path relative to the <code>com/t4l</code> package.
	 * @return a new icon of the image (backed by a <code>BufferedImage</code>), or
	 * <code>null</code> if there is no such resource.
	 */
	public static LocalizedImageIcon getIcon(String path) {
		BufferedImage image = getImage(path);
		if (image == null) {
			return null;
		}
		// Each call makes a new icon over the shared cached image, so a change to that image shows
		// in every icon of the path.
		return new LocalizedImageIcon(image);
	}

	/** @return the filter of snippet files (folders are not accepted). */
	public static SuffixFilenameFilter getSnippetFileFilter() {
		return new SuffixFilenameFilter(SNIPPET_FILE);
	}

	/** @return the filter of button files (folders are not accepted). */
	public static SuffixFilenameFilter getButtonFileFilter() {
		return new SuffixFilenameFilter(BUTTON_FILE);
	}

	/** @return the filter of the documents Frames opens: Frames and VideoBlender documents. */
	public static SuffixFileFilter getFRVBDFileFilter() {
		return new SuffixFileFilter(new String[] { FRAMES_FILE, VBD_FILE }, Strings.Get("Tech4Learning.FRVBDFiles"));
	}

	/** @return the filter of the Tech4Learning document formats that hold visual members. */
	public static SuffixFileFilter getTech4LearningFileFilter() {
		return new SuffixFileFilter(new String[] { SNIPPET_FILE, BUTTON_FILE, FRAMES_FILE }, Strings.Get("Tech4Learning.Tech4LearningFiles"));
	}

	/** @return the filter of the image files that can be imported as graphics. */
	public static SuffixFileFilter getGraphicImageFileFilter() {
		// Both "jpg" and "jpeg" are listed, since either suffix marks the same format.
		return new SuffixFileFilter(new String[] { "png", "jpg", "jpeg", "gif", "bmp" }, Strings.Get("Tech4Learning.GraphicImageFiles"));
	}
}
