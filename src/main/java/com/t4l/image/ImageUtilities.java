/*
 * Gathers static image helpers: reading files and URLs into ARGB images capped at maximumSize,
 * scaling, copying and clearing, and a pool of reusable images. The read path goes through
 * ImageIO, then toARGB, then limitSize, and any failure comes back as null. The pool maps a "width
 * x height type" key to a list of idle images. checkoutImage takes the most recently returned
 * image or makes a new one, and checkinImage adds one back while keeping the total pixel count
 * under POOL_PIXEL_LIMIT. The pool map's lock guards the pool and its count, and the class lock
 * guards the cache of readable file types.
 */
package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Static helpers for images: reading, scaling and copying, and a pool of reusable images
 * (checkoutImage/checkinImage) so that painting many frames does not allocate a new image each
 * time.
 */
public class ImageUtilities {

	/**
	 * The largest size an image read from a file is kept at; larger images are scaled down to fit
	 * it. Null means no limit.
	 */
	public static Dimension maximumSize = null;

	/** Rendering hints that favour speed, for previews and thumbnails. */
	public static final RenderingHints previewHints = new RenderingHints(null);
	static {
		previewHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		previewHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		previewHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		previewHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		previewHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
	}

	/** The most pixels the pool keeps in all; images checked in beyond this are dropped. */
	private static final long POOL_PIXEL_LIMIT = 24L * 1024L * 1024L;

	/**
	 * Each list holds idle images of one size and type; an empty list may stay in the map after
	 * its images are taken or dropped.
	 */
	private static final Map<String, List<BufferedImage>> pool = new HashMap<String, List<BufferedImage>>();
	/**
	 * The sum of width times height over all pooled images. The limit of 24 x 1024 x 1024 =
	 * 25,165,824 pixels is 96 MiB of 4-byte ARGB pixels, or about twelve 1920x1080 images.
	 */
	private static long pooledPixels = 0;

	/** The lower-case suffixes ImageIO can read. */
	private static Set<String> readableTypes;

	private ImageUtilities() {
	}

	/** Looks for ImageIO plugins and records which file types can be read. */
	public static synchronized void initialize() {
		ImageIO.scanForPlugins();
		// Clearing the cache after scanForPlugins makes file types from newly found readers
		// appear.
		readableTypes = null;
		getReadableTypes();
	}

	private static synchronized Set<String> getReadableTypes() {
		// Built once on first use and then reused; the class lock keeps two callers from building
		// it at the same time.
		if (readableTypes == null) {
			Set<String> s = new HashSet<String>();
			for (String suffix : ImageIO.getReaderFileSuffixes())
				s.add(suffix.toLowerCase(Locale.ENGLISH));
			readableTypes = s;
		}
		return readableTypes;
	}

	/** Whether files of the given type (a suffix such as "png") can be read as images. */
	public static boolean supportsReadingFileType(String type) {
		if (type == null)
			return false;
		if (type.startsWith("."))
			type = type.substring(1);
		// Lower-cases with Locale.ENGLISH, so ".PNG" and "png" both match and a Turkish default
		// locale can't turn "GIF" into a dotless-i spelling.
		return getReadableTypes().contains(type.toLowerCase(Locale.ENGLISH));
	}

	/** Whether the file is a readable image, judged by its suffix. */
	public static boolean accepts(File file) {
		if (file == null || file.isDirectory())
			return false;
		String name = file.getName();
		// Uses the text after the last dot: "a.tar.gz" is checked as "gz", and a name without a
		// dot is rejected.
		int i = name.lastIndexOf('.');
		return i >= 0 && supportsReadingFileType(name.substring(i + 1));
	}

	/**
	 * Reads an image file as an ARGB image, scaled down to {@link #maximumSize} if it is larger.
	 *
	 * @return the image, or null if the file cannot be read as an image
	 */
	public static BufferedImage createBufferedImage(File file) {
		try {
			// ImageIO.read returns null when no reader accepts the data, and that null passes
			// through toARGB and limitSize, so only IOException needs catching.
			return limitSize(toARGB(ImageIO.read(file)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads an image from a URL as an ARGB image, scaled down to {@link #maximumSize} if it is
	 * larger.
	 *
	 * @return the image, or null if it cannot be read
	 */
	public static BufferedImage createBufferedImage(URL url) {
		try {
			return limitSize(toARGB(ImageIO.read(url)));
		} catch (IOException e) {
			return null;
		}
	}

	/** Draws any image (waiting for it to load) into a new ARGB image. */
	public static BufferedImage createBufferedImage(Image image) {
		if (image == null)
			return null;
		// An ARGB BufferedImage comes back as the same object, not a copy; BufferedImages of other
		// types are redrawn.
		if (image instanceof BufferedImage)
			return toARGB((BufferedImage) image);
		// ImageIcon waits for the image to load, so the width and height below are known; they are
		// not positive when loading failed.
		image = new ImageIcon(image).getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Creates a new image.
	 *
	 * @param compatible true to make the image in the screen's own format, which draws faster,
	 * when a screen exists
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type, boolean compatible) {
		if (compatible && !GraphicsEnvironment.isHeadless()) {
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice().getDefaultConfiguration();
			// Any type other than these three opaque ones, gray types included, asks for a
			// translucent compatible image, whose actual type can differ from the one requested.
			boolean alpha = type != BufferedImage.TYPE_INT_RGB && type != BufferedImage.TYPE_3BYTE_BGR
					&& type != BufferedImage.TYPE_INT_BGR;
			return gc.createCompatibleImage(width, height, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		}
		// Headless runs and requests without compatible get exactly the requested type.
		return new BufferedImage(width, height, type);
	}

	/** An ARGB icon of the image at the URL, or null if it cannot be read. */
	public static ImageIcon getIcon(URL url) {
		if (url == null)
			return null;
		BufferedImage bi = createBufferedImage(url);
		return bi == null ? null : new ImageIcon(bi);
	}

	/**
	 * Scales an image.
	 *
	 * @param preserveAspectRatio true to fit the image inside width x height keeping its shape,
	 * false to stretch it to exactly width x height
	 * @param highQuality true to scale in halving steps with bicubic interpolation, false for one
	 * bilinear step
	 */
	public static BufferedImage createScaledImage(BufferedImage image, int width, int height,
			boolean preserveAspectRatio, boolean highQuality) {
		int w = width;
		int h = height;
		if (preserveAspectRatio) {
			// Example: a 1000x500 image fitted into 200x200 gets scale min(0.2, 0.4) = 0.2, so the
			// result is 200x100; each side stays at least 1.
			double scale = Math.min(((double) width) / image.getWidth(), ((double) height) / image.getHeight());
			w = Math.max(1, (int) Math.round(image.getWidth() * scale));
			h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		}
		BufferedImage current = image;
		if (highQuality) {
			// High quality halves the image while both halves still reach the target: 1000x500
			// becomes 500x250, then 250x125, and stops because 125 is below 200; the last step
			// goes to 200x100.
			while (current.getWidth() / 2 >= w && current.getHeight() / 2 >= h) {
				current = scale(current, current.getWidth() / 2, current.getHeight() / 2,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			}
		}
		// Without preserveAspectRatio the target is used as given; a width or height below 1 makes
		// the BufferedImage constructor in scale throw.
		return scale(current, w, h, highQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

	private static BufferedImage scale(BufferedImage image, int w, int h, Object interpolation) {
		// The result is always ARGB, whatever the source type.
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return dest;
	}

	/** A new image of the same type with the same pixels. */
	public static BufferedImage copy(BufferedImage image) {
		// TYPE_CUSTOM can't be passed to the BufferedImage constructor, so such images are copied
		// as ARGB.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
		BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), type);
		Graphics2D g = bi.createGraphics();
		// Src replaces destination pixels with source pixels, alpha included, instead of blending
		// them.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/** Makes every pixel transparent (black in an image without alpha). */
	public static void clearImage(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		// Clear sets every pixel, alpha included, to zero.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/**
	 * Prepares an image whose pixels are about to be changed by several drawing passes (a fix
	 * first needed on Mac OS X 10.4): with willBeModified, the image is kept out of video memory,
	 * so later passes never read a stale accelerated copy.
	 */
	public static void prepImageForTiger(BufferedImage image, boolean willBeModified) {
		// A false flag or a null image leaves everything as it is.
		if (image != null && willBeModified)
			image.setAccelerationPriority(0f);
	}

	/** Checks out a cleared ARGB image of the given size; return it with checkinImage. */
	public static BufferedImage checkoutImage(int width, int height) {
		return checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
	}

	/**
	 * Takes an image of this size and type from the pool, or makes a new one.
	 *
	 * @param clear true to clear a pooled image before it is handed out
	 */
	public static BufferedImage checkoutImage(int width, int height, int type, boolean clear) {
		BufferedImage bi = null;
		// Only the map work is locked; clearing happens after the lock is released, on an image no
		// other caller holds.
		synchronized (pool) {
			// Lookups match size and type exactly, so a 640x480 ARGB request never receives a
			// 640x481 or RGB image.
			List<BufferedImage> list = pool.get(key(width, height, type));
			if (list != null && list.size() > 0) {
				// Takes the most recently checked-in image and subtracts its pixels from the
				// total, since it leaves the pool.
				bi = list.remove(list.size() - 1);
				pooledPixels -= ((long) width) * height;
			}
		}
		// A new image is already zero-filled, so only pooled images need clearing.
		if (bi == null)
			return new BufferedImage(width, height, type);
		// With clear false, the caller sees whatever the previous user drew.
		if (clear)
			clearImage(bi);
		return bi;
	}

	/** Returns an image to the pool for reuse; the caller must not use it afterwards. */
	public static void checkinImage(BufferedImage image) {
		// TYPE_CUSTOM images are not pooled, because the type number alone wouldn't tell two such
		// layouts apart.
		if (image == null || image.getType() == BufferedImage.TYPE_CUSTOM)
			return;
		long pixels = ((long) image.getWidth()) * image.getHeight();
		synchronized (pool) {
			String key = key(image.getWidth(), image.getHeight(), image.getType());
			List<BufferedImage> list = pool.get(key);
			if (list == null) {
				list = new ArrayList<BufferedImage>();
				pool.put(key, list);
			}
			for (BufferedImage b : list) {
				// Without this check, the same object checked in twice would be handed to two
				// callers at once.
				if (b == image)
					return;
			}
			// Makes room by dropping the images that waited longest.
			while (pooledPixels + pixels > POOL_PIXEL_LIMIT && dropOldest()) {
			}
			// Dropping stops once the image fits or the pool is empty; an image larger than the
			// whole limit, such as 6000x5000 = 30,000,000 pixels, empties the pool and is still
			// not kept.
			if (pooledPixels + pixels > POOL_PIXEL_LIMIT)
				return;
			list.add(image);
			pooledPixels += pixels;
		}
	}

	private static boolean dropOldest() {
		// Removes the first image of the first non-empty list in the map's iteration order; it
		// returns false only when every list is empty.
		for (Iterator<List<BufferedImage>> iter = pool.values().iterator(); iter.hasNext();) {
			List<BufferedImage> list = iter.next();
			if (list.size() > 0) {
				BufferedImage b = list.remove(0);
				pooledPixels -= ((long) b.getWidth()) * b.getHeight();
				return true;
			}
		}
		return false;
	}

	private static String key(int w, int h, int type) {
		// Example: 640x480 with TYPE_INT_ARGB gives "640x480 2".
		return w + "x" + h + " " + type;
	}

	private static BufferedImage toARGB(BufferedImage bi) {
		// Null images and images that are already ARGB are returned unchanged; anything else is
		// redrawn onto a new ARGB image of the same size.
		if (bi == null || bi.getType() == BufferedImage.TYPE_INT_ARGB)
			return bi;
		BufferedImage argb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = argb.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return argb;
	}

	private static BufferedImage limitSize(BufferedImage bi) {
		// Reads the field once, so the check and the scaling use the same Dimension even if
		// another thread replaces it.
		Dimension max = maximumSize;
		if (bi == null || max == null)
			return bi;
		// Both sides must fit: with a 1024x768 limit, a 2000x500 image gets scale min(0.512,
		// 1.536) and becomes 1024x256.
		if (bi.getWidth() <= max.width && bi.getHeight() <= max.height)
			return bi;
		return createScaledImage(bi, max.width, max.height, true, true);
	}
}
