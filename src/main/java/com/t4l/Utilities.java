/*
 * Loads an image from a URL and always hands it back in the same pixel layout, or null on any
 * failure. Failures are logged through the error manager rather than thrown.
 */
package com.t4l;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import com.t4l.error.ErrorManager;

/**
 * Small helpers shared by the applications.
 */
public class Utilities {

	/**
	 * The private constructor keeps the class from being instantiated; it only holds static
	 * helpers.
	 */
	private Utilities() {
	}

	/**
	 * Reads an image.
	 *
	 * @return the image as a <code>TYPE_INT_ARGB</code> <code>BufferedImage</code>, or
	 * <code>null</code> if the URL is <code>null</code> or the image cannot be read (the cause is
	 * logged).
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null) {
			return null;
		}
		BufferedImage image;
		try {
			// ImageIO.read throws on an I/O failure but returns null when no installed reader
			// knows the format, so both cases are handled below.
			image = ImageIO.read(url);
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
		if (image == null) {
			ErrorManager.printOnce("Unsupported image format: " + url);
			return null;
		}
		if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
			return image;
		}
		// Any other type, for example a three-byte BGR JPEG, is drawn onto a new ARGB image of the
		// same width and height, so callers can always rely on per-pixel alpha.
		BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = argb.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return argb;
	}
}
