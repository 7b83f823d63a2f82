/*
 * Checks how SWFDocument.getPaint and getColor turn Flash fill and line styles into Java paints
 * and colours, at a morph ratio from 0 to 1. Flash coordinates are in twips, 20 to a pixel, so a
 * move of 200, 400 twips becomes 10, 20 pixels. A bitmap fill finds its image by the id it was put
 * under in the document.
 */
package com.t4l.swf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSGradient;
import com.flagstone.transform.FSGradientFill;
import com.flagstone.transform.FSMorphBitmapFill;
import com.flagstone.transform.FSMorphGradientFill;
import com.flagstone.transform.FSMorphSolidFill;
import com.flagstone.transform.FSMorphSolidLine;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.Test;

public class SWFDocumentTest {

	@Test
	public void testConvertsFillAndLineStylesToPaints() {
		SWFDocument doc = new SWFDocument();
		FSColor red = new FSColor(255, 0, 0, 255), blue = new FSColor(0, 0, 255, 255);
		FSCoordTransform none = new FSCoordTransform(new float[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } });
		// moves by 10, 20 pixels (200, 400 twips)
		FSCoordTransform move = new FSCoordTransform(new float[][] { { 1, 0, 200 }, { 0, 1, 400 }, { 0, 0, 1 } });
		assertEquals(Color.red, doc.getPaint(new FSSolidFill(red), 0));
		// Halfway between red and blue each channel is 255 × 0.5 = 127.5, kept as 127.
		assertEquals(new Color(127, 0, 127), doc.getPaint(new FSMorphSolidFill(red, blue), 0.5f));

		ArrayList<FSGradient> stops = new ArrayList<FSGradient>();
		stops.add(new FSGradient(0, red));
		stops.add(new FSGradient(255, blue));
		// Fill type 16 is a linear gradient in SWF; stop ratios 0 and 255 map to fractions 0 and
		// 1.
		LinearGradientPaint linear = (LinearGradientPaint) doc.getPaint(new FSGradientFill(16, move, stops), 0);
		assertArrayEquals(new Color[] { Color.red, Color.blue }, linear.getColors());
		assertArrayEquals(new float[] { 0, 1 }, linear.getFractions(), 0);
		// 400 twips down is 20 pixels.
		assertEquals(20, linear.getTransform().getTranslateY(), 0);
		// Fill type 18 is a radial gradient; halfway between no move and the 20-pixel move the
		// translation is 10.
		RadialGradientPaint radial = (RadialGradientPaint) doc.getPaint(new FSMorphGradientFill(18, none, move, stops), 0.5f);
		assertArrayEquals(new Color[] { Color.red, Color.blue }, radial.getColors());
		assertEquals(10, radial.getTransform().getTranslateY(), 0);

		doc.put(7, new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB));
		// The image's 40 × 20 pixels are taken in twips, giving 2 × 1 pixels, placed at the move's
		// 10, 20.
		Rectangle2D anchor = new Rectangle2D.Double(10, 20, 2, 1);
		assertEquals(anchor, ((TexturePaint) doc.getPaint(new FSBitmapFill(0x40, 7, move), 0)).getAnchorRect());
		// At ratio 1 the morph uses its end transform, so it matches the plain bitmap fill.
		assertEquals(anchor, ((TexturePaint) doc.getPaint(new FSMorphBitmapFill(7, none, move), 1)).getAnchorRect());

		assertEquals(Color.red, SWFDocument.getColor(new FSSolidLine(20, red), 0));
		// At ratio 1 a morphing line takes its end colour.
		assertEquals(Color.blue, SWFDocument.getColor(new FSMorphSolidLine(20, 40, red, blue), 1));
	}
}
