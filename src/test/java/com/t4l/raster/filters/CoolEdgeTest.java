/*
 * Checks that CoolEdge masks an image's alpha by an edge shape, first its default edge and then a
 * picture file stretched over the whole image. red gives a fresh opaque red image each time, since
 * filter changes the image it is given.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;

import com.t4l.image.PngImageToolkit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class CoolEdgeTest {
	static BufferedImage red() {
		BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		return bi;
	}

	@Test
	public void testMasksAnImage() throws Exception {
		// the default edge: scallops along the sides
		BufferedImage bi = red();
		// The centre keeps its colour while the corner and a point near the top edge become fully
		// transparent.
		new CoolEdge().filter(bi);
		assertEquals(Color.red.getRGB(), bi.getRGB(50, 50));
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
		assertEquals(0, bi.getRGB(10, 1) >>> 24);

		// a picture file as the edge, stretched over the image: its left half is opaque
		BufferedImage mask = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mask.createGraphics();
		// The mask starts fully transparent; only the left five columns are painted, so they are
		// opaque.
		g.fillRect(0, 0, 5, 10);
		g.dispose();
		File file = File.createTempFile("edge", ".png");
		// The file is removed when the JVM exits, even if an assertion fails first.
		file.deleteOnExit();
		PngImageToolkit.exportPNG(mask, file);
		bi = red();
		CoolEdge filter = new CoolEdge(file);
		filter.filter(bi);
		// Stretched tenfold over 100 pixels, the opaque half covers x below 50, so x = 20 stays
		// red and x = 80 becomes transparent.
		assertEquals(Color.red.getRGB(), bi.getRGB(20, 50));
		assertEquals(0, bi.getRGB(80, 50) >>> 24);
	}
}
