/*
 * Exercises the paint helpers: equality of gradient paints, reading and moving their handle
 * points, and turning one kind of paint into another (circular, cyclic, solid colour, resized).
 * The paints are never changed in place; setPoint, setCircular, setCyclic and resize return new
 * paints, which the test casts and inspects. VisualShapeFill is a minimal Fillable that lets
 * getPoint read a paint through a shape's fill.
 */
package com.t4l.awt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class PaintUtilsTest {
	/**
	 * Two stops, red at 0 and blue at 1, are shared by every paint built here.
	 */
	static final Color[] COLORS = { Color.red, Color.blue };
	static final float[] FRACTIONS = { 0, 1 };

	static LinearGradientPaint linear(float x2) {
		return new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(x2, 0), FRACTIONS, COLORS);
	}

	@Test
	public void testComparesPaints() {
		assertTrue(PaintUtils.paintsEqual(linear(10), linear(10)));
		assertFalse(PaintUtils.paintsEqual(linear(10), linear(20)));
		assertFalse(PaintUtils.paintsEqual(linear(10), Color.red));
		CircularGradientPaintExt c1 = new CircularGradientPaintExt(new Point2D.Float(10, 0), new Point2D.Float(0, 0), COLORS, FRACTIONS);
		CircularGradientPaintExt c2 = new CircularGradientPaintExt(new Point2D.Float(10, 0), new Point2D.Float(0, 0), COLORS, FRACTIONS);
		assertTrue(PaintUtils.paintsEqual(c1, c2));
		// Two colours with one interval make a valid angular paint.
		AngularGradientPaint a = new AngularGradientPaint(new Point2D.Float(5, 5), new Point2D.Float(10, 5), COLORS, new float[] { 1 });
		// A paint derived with the same colours must count as equal, and one derived with other
		// colours must not.
		assertTrue(PaintUtils.paintsEqual(a, a.deriveAngularGradientPaint(COLORS)));
		assertFalse(PaintUtils.paintsEqual(a, a.deriveAngularGradientPaint(new Color[] { Color.red, Color.green })));
	}

	@Test
	public void testMovesHandles() {
		Paint moved = PaintUtils.setPoint(1, new Point2D.Float(30, 40), linear(10));
		assertEquals(new Point2D.Float(30, 40), ((LinearGradientPaint) moved).getEndPoint());
		VisualShapeFill shape = new VisualShapeFill(moved);
		// Handle 1 of a linear gradient is its end point, read here through the shape's fill.
		assertEquals(new Point2D.Float(30, 40), PaintUtils.getPoint(1, shape, null, true));
		assertEquals(2, PaintUtils.getPointCount(moved));

		// The transform shifts the paint by 100 in x, so handles are set and read in shifted
		// space.
		AngularGradientPaint a = new AngularGradientPaint(new Point2D.Float(5, 5), new Point2D.Float(10, 5), COLORS, new float[] { 1 },
				AffineTransform.getTranslateInstance(100, 0));
		AngularGradientPaint a2 = (AngularGradientPaint) PaintUtils.setPoint(0, new Point2D.Float(120, 20), a);
		// Setting handle 0 to (120,20) in shifted space moves the centre to 120-100=20, giving
		// (20,20) in the paint's own space.
		assertEquals(new Point2D.Double(20, 20), a2.getCenter());
		assertEquals(new Point2D.Double(120, 20), PaintUtils.getPoint(0, new VisualShapeFill(a2), null, true));

		RadialGradientPaint r = new RadialGradientPaint(new Point2D.Float(50, 50), 20, FRACTIONS, COLORS);
		// Handle 1 of a radial paint lies one radius to the right of the centre: 50+20 gives
		// (70,50).
		assertEquals(new Point2D.Float(70, 50), PaintUtils.getPoint(1, new VisualShapeFill(r), null, true));
		// Handle 4 moves the centre itself.
		RadialGradientPaint r2 = (RadialGradientPaint) PaintUtils.setPoint(4, new Point2D.Float(60, 50), r);
		assertEquals(new Point2D.Float(60, 50), r2.getCenterPoint());
	}

	@Test
	public void testConvertsPaints() {
		RadialGradientPaint r = new RadialGradientPaint(new Point2D.Float(50, 50), 20, FRACTIONS, COLORS);
		CircularGradientPaintExt c = (CircularGradientPaintExt) PaintUtils.setCircular(true, r);
		// As a circular paint, the first point sits one radius above the centre (50-20=30) and the
		// second point is the centre.
		assertEquals(new Point2D.Double(50, 30), c.getPoint1());
		assertEquals(new Point2D.Double(50, 50), c.getPoint2());
		RadialGradientPaint back = (RadialGradientPaint) PaintUtils.setCircular(false, c);
		// Converting back derives the radius as the distance between the two points, 20.
		assertEquals(20f, back.getRadius(), 1e-4);
		assertArrayEquals(COLORS, back.getColors());

		LinearGradientPaint cyclic = (LinearGradientPaint) PaintUtils.setCyclic(true, linear(10));
		assertEquals(MultipleGradientPaint.CycleMethod.REPEAT, cyclic.getCycleMethod());
		// A gradient turned into a solid colour takes its first colour, red.
		assertEquals(Color.red, PaintUtils.setPaintToColor(cyclic));
		LinearGradientPaint resized = (LinearGradientPaint) PaintUtils.resize(linear(10), new Rectangle2D.Float(0, 0, 100, 80));
		// resize lays the gradient from a quarter to three quarters of the rectangle: 100*0.25=25
		// and 80*0.25=20 at the start, 100*0.75=75 and 80*0.75=60 at the end. The old start and
		// end points play no part.
		assertEquals(new Point2D.Float(25, 20), resized.getStartPoint());
		assertEquals(new Point2D.Float(75, 60), resized.getEndPoint());
	}

	/** Something with a fill. */
	static class VisualShapeFill implements Fillable {
		Paint fill;

		VisualShapeFill(Paint fill) {
			this.fill = fill;
		}

		public Paint getFill() {
			return fill;
		}

		public void setFill(Paint p) {
			fill = p;
		}
	}
}
