/*
 * Saves a BufferedImage, alpha included, as a PNG through ImageIO.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes PNG files.
 */
public class PngImageToolkit {

	private PngImageToolkit() {
	}

	/** Writes the image, with its alpha, as a PNG file. */
	public static void exportPNG(BufferedImage image, File dest) throws IOException {
		// ImageIO.write returns false when no registered writer can encode this image as PNG, and
		// that case becomes an IOException.
		if (!ImageIO.write(image, "png", dest))
			throw new IOException("No PNG writer is available.");
	}
}
