/*
 * Checks that a tiled texture paint, built either from an in-memory image or from a PNG file,
 * fills a surface with the repeated tile, survives Java serialization, and keeps painting after
 * its cache is filled and dropped again. tile makes the 2x2 source, assertPaintsTile fills a 20x20
 * image with a paint and samples it, and roundTrip writes any object to bytes and reads it back.
 * The other tests in this package reuse roundTrip.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.image.PngImageToolkit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CachingTexturePaintTest {

	/** A 2x2 tile: red, green on top; blue, white below. */
	static BufferedImage tile() {
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, Color.red.getRGB());
		bi.setRGB(1, 0, Color.green.getRGB());
		bi.setRGB(0, 1, Color.blue.getRGB());
		bi.setRGB(1, 1, Color.white.getRGB());
		return bi;
	}

	/** Fills 20x20 with the paint, tiles of 10x10, and checks the four quadrants of each tile. */
	static void assertPaintsTile(Paint p) {
		BufferedImage dest = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setPaint(p);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		int[][] expected = { { Color.red.getRGB(), Color.green.getRGB() }, { Color.blue.getRGB(), Color.white.getRGB() } };
		// Sampling at 2, 7, 12 and 17 on each axis hits the middle of each 5x5 quadrant of each
		// 10x10 tile, away from the edges where pixels could blend. For example, x=12 and y=7 give
		// expected[(7%10)/5][(12%10)/5] = expected[1][0], which is blue, the lower left quadrant.
		for (int y = 2; y < 20; y += 5) {
			for (int x = 2; x < 20; x += 5)
				assertEquals("pixel " + x + "," + y, expected[(y % 10) / 5][(x % 10) / 5], dest.getRGB(x, y));
		}
	}

	static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		// The object is read from a fresh stream over the written bytes, so the result is built
		// only from what was serialized.
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void testPaintsFromImageAndFileSurvivesSerializationAndCaching() throws Exception {
		Rectangle2D anchor = new Rectangle2D.Float(0, 0, 10, 10);
		CachingTexturePaint fromImage = new CachingTexturePaint(tile(), anchor);
		assertPaintsTile(fromImage);

		File file = File.createTempFile("tile", ".png");
		file.deleteOnExit();
		PngImageToolkit.exportPNG(tile(), file);
		CachingTexturePaint fromFile = new CachingTexturePaint(file, anchor);
		// A paint made from a file is expected to report itself cached as soon as it is built.
		assertTrue(fromFile.isCached());
		assertPaintsTile(fromFile);

		CachingTexturePaint copy = (CachingTexturePaint) roundTrip(fromImage);
		assertEquals(fromImage, copy);
		assertEquals(anchor, copy.getAnchorRect());
		assertPaintsTile(copy);

		fromImage.cache();
		assertTrue(fromImage.isCached());
		// Reading the image back is expected to leave the paint uncached. It must still fill
		// correctly afterwards, and so must a paint derived with the same anchor.
		assertEquals(Color.green.getRGB(), fromImage.getImage().getRGB(1, 0));
		assertFalse(fromImage.isCached());
		assertPaintsTile(fromImage);
		assertPaintsTile(fromImage.derive(anchor));
	}
}
