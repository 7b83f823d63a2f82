/*
 * Checks how BatikFilter turns Batik gradient paints into java.awt ones, depending on the flag it
 * is built with. A plain linear gradient is converted either way and a repeating one keeps REPEAT;
 * a reflecting linear gradient and a radial one with its focus off the centre come back as the
 * same object when the flag is false, and are converted when it is true. Paints that aren't
 * gradients, such as a colour, pass through unchanged.
 */
package com.t4l.svg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;
import org.junit.Test;

public class BatikFilterTest {
	/**
	 * Shared stops: red at 0, blue at 1.
	 */
	static final Color[] COLORS = { Color.red, Color.blue };
	static final float[] FRACTIONS = { 0, 1 };

	@Test
	public void testConvertsBatikGradients() {
		LinearGradientPaint l = new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(10, 5), FRACTIONS, COLORS);
		java.awt.LinearGradientPaint jl = (java.awt.LinearGradientPaint) new BatikFilter(false).filter(l, null);
		assertEquals(new Point2D.Float(10, 5), jl.getEndPoint());
		assertArrayEquals(COLORS, jl.getColors());
		assertEquals(java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE, jl.getCycleMethod());

		LinearGradientPaint reflect = new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(10, 5), FRACTIONS, COLORS,
				MultipleGradientPaint.REFLECT, MultipleGradientPaint.SRGB, new AffineTransform());
		assertSame(reflect, new BatikFilter(false).filter(reflect, null));
		// With the flag true the reflecting gradient becomes a repeating one.
		assertEquals(java.awt.MultipleGradientPaint.CycleMethod.REPEAT,
				((java.awt.LinearGradientPaint) new BatikFilter(true).filter(reflect, null)).getCycleMethod());
		LinearGradientPaint repeat = new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(10, 5), FRACTIONS, COLORS,
				MultipleGradientPaint.REPEAT, MultipleGradientPaint.SRGB, new AffineTransform());
		assertEquals(java.awt.MultipleGradientPaint.CycleMethod.REPEAT,
				((java.awt.LinearGradientPaint) new BatikFilter(false).filter(repeat, null)).getCycleMethod());

		RadialGradientPaint offCenter = new RadialGradientPaint(new Point2D.Float(5, 5), 4, new Point2D.Float(6, 5), FRACTIONS, COLORS);
		assertSame(offCenter, new BatikFilter(false).filter(offCenter, null));
		// With the flag true the radial gradient is converted with its focus moved to the centre,
		// (6, 5) becoming (5, 5), and its radius of 4 kept.
		java.awt.RadialGradientPaint jr = (java.awt.RadialGradientPaint) new BatikFilter(true).filter(offCenter, null);
		assertEquals(new Point2D.Float(5, 5), jr.getFocusPoint());
		assertEquals(4f, jr.getRadius(), 0);
		assertSame(Color.red, new BatikFilter(true).filter(Color.red, null));
	}
}
