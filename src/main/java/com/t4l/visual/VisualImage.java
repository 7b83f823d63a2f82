/*
 * Holds a picture as a file value and reads it into memory only when painting or measuring needs
 * it. The constructors either adopt a readable image file or write a given image to a temporary
 * PNG or JPEG file. getImage reloads the picture lazily from that file, and doCache drops the copy
 * in memory so the file is the only source until the next read.
 */
package com.t4l.visual;

import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * A picture on a canvas. The picture lives in a file (saved with the document as a resource) and
 * is read into memory while it is needed.
 */
public class VisualImage extends VisualMember {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "image";
	/** The value holding the image file. */
	public static final String IMAGE_FILE_KEY = "image-file";

	/**
	 * Transient, so it is not saved and is read from the file again after loading; it is guarded
	 * by this object's lock in getImage, doCache and getCacheState.
	 */
	private transient BufferedImage image;

	/** An image member without a picture (one is given by its values). */
	public VisualImage() {
	}

	/**
	 * An image member showing an image file at its own size.
	 *
	 * @throws IOException if the file is not a readable image
	 */
	public VisualImage(File file, TaskDescription td) throws IOException {
		// Cancellation is checked before anything is read or set.
		if (td != null)
			td.checkCancellation();
		BufferedImage bi = ImageUtilities.createBufferedImage(file);
		// The picture is read before any value is set, so an unreadable file leaves the member
		// without a file or bounds.
		if (bi == null)
			throw new IOException("The image \"" + file + "\" could not be read.");
		setValue(IMAGE_FILE_KEY, file);
		setName(MiscIO.getFileNameWithoutSuffix(file.getName()));
		setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
		image = bi;
	}

	/** An image member showing an image at its own size (kept in a PNG file). */
	public VisualImage(BufferedImage image) {
		this(image, false);
	}

	/**
	 * An image member showing an image at its own size.
	 *
	 * @param photographic true to keep an opaque image as a JPEG file, which is smaller for
	 * photographs; images with transparency are always kept as PNG
	 */
	public VisualImage(BufferedImage image, boolean photographic) {
		// JPEG is chosen only when asked for and the image is fully opaque, since JPEG keeps no
		// alpha; any image with transparency goes to PNG.
		boolean jpeg = photographic && image.getTransparency() == Transparency.OPAQUE;
		try {
			File file = FileManager.createTempFile(-1, null, "image", jpeg ? "jpg" : "png", true);
			if (jpeg)
				JpegImageToolkit.exportJPEG(image, file, true);
			else
				PngImageToolkit.exportPNG(image, file);
			setValue(IMAGE_FILE_KEY, file);
		} catch (IOException e) {
			// The write failure is wrapped so this constructor declares no checked exception.
			throw new RuntimeException(e);
		}
		setBounds(new Rectangle2D.Float(0, 0, image.getWidth(), image.getHeight()));
		this.image = image;
	}

	public VisualImage(VisualImage other) {
		assignMember(other, false);
	}

	/** Creates an image member from the ID and values read from XML. */
	public VisualImage(DocumentAttributes attr) {
		super(attr);
	}

	public DocumentNode cloneNode() {
		return new VisualImage(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	/** The image file, or null. */
	public File getImageFile() {
		return (File) getValue(IMAGE_FILE_KEY);
	}

	/** The picture, read from its file if it is not in memory; null if it cannot be read. */
	public synchronized BufferedImage getImage() {
		// Reads the file only when nothing is in memory; with no file or an unreadable one the
		// field stays null and the next call tries again.
		if (image == null) {
			File f = getImageFile();
			if (f != null)
				image = ImageUtilities.createBufferedImage(f);
		}
		return image;
	}

	public Rectangle2D getBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// Without stored bounds the picture's own size is used, for example 640 by 480 at the
		// origin; an unreadable picture gives an empty rectangle.
		if (r == null) {
			BufferedImage bi = getImage();
			return bi == null ? new Rectangle2D.Double() : new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
		}
		return (Rectangle2D) r.clone();
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		BufferedImage bi = getImage();
		if (bi != null)
			drawImage(g, bi, getBounds(), null);
	}

	/** Drops the picture from memory; it is read from its file again when needed. */
	public synchronized void doCache() {
		image = null;
	}

	public void doUncache() {
		getImage();
	}

	public synchronized CacheState getCacheState() {
		return image == null ? CacheState.CACHED : CacheState.UNCACHED;
	}
}
