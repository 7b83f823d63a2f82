/*
 * Checks TexturePaintFilter.filter(paint, rect) over each kind of input it is given. A Color or
 * any non-paint object comes back as the same object. A cyclic AWT GradientPaint becomes an
 * equivalent LinearGradientPaint, and a TexturePaint becomes a CachingTexturePaint with the same
 * pixels. Paints already in either form come back untouched. Any other paint is rendered into a
 * CachingTexturePaint anchored on the rectangle widened to whole pixels.
 */
package com.t4l.visual.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.SerializableGradientPaint;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class TexturePaintFilterTest {
	@Test
	public void testConvertsThePaintsItLists() {
		TexturePaintFilter f = new TexturePaintFilter();
		// The left edge 2.5 is fractional so that the widening can be seen: the expected anchor
		// (2, 0, 4, 5) takes x down to 2 and the far edges 5.5 and 4 out to 6 and 5.
		Rectangle2D r = new Rectangle2D.Double(2.5, 0, 3, 4);
		assertSame(Color.red, f.filter(Color.red, r));
		assertSame("text", f.filter("text", r));

		// A cyclic GradientPaint is expected to become a LinearGradientPaint with REFLECT cycling,
		// keeping its end point and both colours.
		LinearGradientPaint l = (LinearGradientPaint) f.filter(new GradientPaint(0, 0, Color.red, 10, 0, Color.blue, true), r);
		assertEquals(new Point2D.Float(10, 0), l.getEndPoint());
		assertArrayEquals(new Color[] { Color.red, Color.blue }, l.getColors());
		assertEquals(MultipleGradientPaint.CycleMethod.REFLECT, l.getCycleMethod());
		assertSame(l, f.filter(l, r));

		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		// One green pixel at (1, 1) shows that the converted paint carries the original image's
		// pixels.
		bi.setRGB(1, 1, Color.green.getRGB());
		CachingTexturePaint t = (CachingTexturePaint) f.filter(new TexturePaint(bi, new Rectangle2D.Float(0, 0, 2, 2)), r);
		assertEquals(Color.green.getRGB(), t.getImage().getRGB(1, 1));
		assertSame(t, f.filter(t, r));

		// any other paint is rendered over r widened to whole pixels
		SerializableGradientPaint other = new SerializableGradientPaint(new LinearGradientPaint(0, 0, 0, 1,
				new float[] { 0, 1 }, new Color[] { Color.yellow, Color.yellow }));
		// Both stops are yellow, so every pixel of the rendered image must be yellow whatever the
		// gradient's direction.
		CachingTexturePaint rendered = (CachingTexturePaint) f.filter(other, r);
		assertEquals(new Rectangle2D.Double(2, 0, 4, 5), rendered.getAnchorRect());
		assertTrue(rendered.getImage().getRGB(1, 1) == Color.yellow.getRGB());
	}
}
