/*
 * Checks that gradient paints keep all their data through Java serialization, using roundTrip from
 * CachingTexturePaintTest. CircularGradientPaintExt must get back its two points, its transform,
 * its colours and its intervals, and its radial paint must have the radius taken from the distance
 * between the points. SerializableGradientPaint wraps a standard linear or radial gradient so that
 * its cycle method, focus, fractions and colours come back unchanged.
 */
package com.t4l.awt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.junit.Test;

public class SerializableGradientsTest {
	/**
	 * The half-transparent middle colour checks that alpha survives, not only the colour itself.
	 */
	static final Color[] COLORS = { Color.red, new Color(0, 255, 0, 128), Color.blue };
	static final float[] FRACTIONS = { 0, .3f, 1 };

	@Test
	public void testCircularGradientKeepsColorsAndGeometry() throws Exception {
		AffineTransform t = AffineTransform.getRotateInstance(.5);
		// A rotation transform makes the transform comparison mean more than the identity would.
		CircularGradientPaintExt p = new CircularGradientPaintExt(new Point2D.Float(30, 40), new Point2D.Float(0, 0), COLORS, FRACTIONS, t);
		CircularGradientPaintExt copy = (CircularGradientPaintExt) CachingTexturePaintTest.roundTrip(p);
		assertEquals(p, copy);
		assertEquals(new Point2D.Double(30, 40), copy.getPoint1());
		assertEquals(new Point2D.Double(0, 0), copy.getPoint2());
		// The radius is the distance from (30,40) to (0,0), which is sqrt(900+1600), or 50.
		assertEquals(50f, copy.getPaint().getRadius(), 1e-4);
		assertArrayEquals(COLORS, copy.getColors());
		assertArrayEquals(FRACTIONS, copy.getIntervals(), 0);
		assertEquals(t, copy.getTransform());
	}

	@Test
	public void testSerializableGradientPaintKeepsLinearAndRadial() throws Exception {
		LinearGradientPaint l = new LinearGradientPaint(new Point2D.Float(1, 2), new Point2D.Float(30, 4), FRACTIONS, COLORS,
				MultipleGradientPaint.CycleMethod.REFLECT);
		LinearGradientPaint l2 = (LinearGradientPaint) ((SerializableGradientPaint) CachingTexturePaintTest
				.roundTrip(new SerializableGradientPaint(l))).getPaint();
		assertEquals(new Point2D.Float(1, 2), l2.getStartPoint());
		assertEquals(new Point2D.Float(30, 4), l2.getEndPoint());
		assertEquals(MultipleGradientPaint.CycleMethod.REFLECT, l2.getCycleMethod());
		assertArrayEquals(COLORS, l2.getColors());

		RadialGradientPaint r = new RadialGradientPaint(new Point2D.Float(5, 6), 7, new Point2D.Float(4, 6), FRACTIONS, COLORS,
				MultipleGradientPaint.CycleMethod.REPEAT);
		RadialGradientPaint r2 = (RadialGradientPaint) ((SerializableGradientPaint) CachingTexturePaintTest
				.roundTrip(new SerializableGradientPaint(r))).getPaint();
		assertEquals(r.getCenterPoint(), r2.getCenterPoint());
		assertEquals(r.getFocusPoint(), r2.getFocusPoint());
		assertEquals(7f, r2.getRadius(), 0);
		assertArrayEquals(FRACTIONS, r2.getFractions(), 0);
		assertArrayEquals(COLORS, r2.getColors());
	}
}
