/*
 * Wraps a non-null BufferedImage as a Paintable and draws it either from its top-left corner or
 * centred on the origin.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A Paintable that paints an image.
 */
public class BufferedImagePaintable implements Paintable {
	private final BufferedImage image;

	public BufferedImagePaintable(BufferedImage image) {
		if (image == null)
			throw new NullPointerException();
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void paint(Graphics g, boolean topleft) {
		// Centred example: a 100x60 image is drawn at (-50,-30); odd sizes truncate toward zero,
		// so a width of 101 also gives -50.
		if (topleft)
			g.drawImage(image, 0, 0, null);
		else
			g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
	}
}
