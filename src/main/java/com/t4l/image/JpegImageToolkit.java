/*
 * Saves a BufferedImage as a JPEG. The image is first flattened onto an opaque white RGB copy,
 * then the first JPEG ImageWriter that ImageIO offers encodes that copy at a fixed quality. The
 * writer and the output stream are released in a finally block whatever happens.
 */
package com.t4l.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes JPEG files.
 */
public class JpegImageToolkit {

	private JpegImageToolkit() {
	}

	/**
	 * Writes the image as a JPEG file. Transparent pixels are laid over white, since JPEG has no
	 * alpha.
	 *
	 * @param highQuality true for quality 0.95, false for 0.85
	 */
	public static void exportJPEG(BufferedImage image, File dest, boolean highQuality) throws IOException {
		// TYPE_INT_RGB has no alpha channel, so filling the copy white before drawing makes
		// translucent pixels blend over white instead of black.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();

		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("No JPEG writer is available.");
		ImageWriter writer = writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode must be set before setCompressionQuality, which otherwise throws.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(highQuality ? 0.95f : 0.85f);
		// A file-backed image output stream does not shrink an existing file, so a longer old file
		// would leave stale bytes after the new data.
		if (dest.exists())
			dest.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(dest);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
			out.close();
		}
	}
}
