/*
 * Implements a conic gradient as an immutable java.awt.Paint. The constructor copies the points,
 * colors, intervals and transform. createContext precomputes a 1024-step table of colors around
 * the turn with createTable and blend. Its PaintContext maps each device pixel center back through
 * the inverse of the device transform combined with the paint's own transform. It then measures
 * the angle about the center from the start line through point2 and looks that angle up in the
 * table. The derive methods make new paints that keep the other settings.
 */
package com.t4l.awt;

import com.t4l.geom.SerializablePoint2D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A gradient that sweeps its colors around a center, starting on the line from the center to
 * point2. The intervals are the relative angular widths of the spans from one color to the next:
 * with one interval fewer than colors the last color meets the first at the start line, with as
 * many intervals as colors the last span blends back into the first color.
 */
public class AngularGradientPaint implements Paint, Serializable {
	private static final long serialVersionUID = 1L;

	private final SerializablePoint2D center, point2;
	private final Color[] colors;
	private final float[] intervals;
	private final AffineTransform transform;

	public AngularGradientPaint(Point2D center, Point2D point2, Color[] colors, float[] intervals) {
		this(center, point2, colors, intervals, null);
	}

	public AngularGradientPaint(Point2D center, Point2D point2, Color[] colors, float[] intervals, AffineTransform t) {
		if (colors.length < 2)
			throw new IllegalArgumentException("at least two colors are needed");
		// Inputs are copied, and the getters return copies, so outside changes to arrays, points
		// or transforms never alter a paint.
		this.center = new SerializablePoint2D(center);
		this.point2 = new SerializablePoint2D(point2);
		this.colors = colors.clone();
		this.intervals = intervals.clone();
		this.transform = t == null ? new AffineTransform() : new AffineTransform(t);
	}

	public Point2D getCenter() {
		return new Point2D.Double(center.x, center.y);
	}

	public Point2D getPoint2() {
		return new Point2D.Double(point2.x, point2.y);
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getIntervals() {
		return intervals.clone();
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public AngularGradientPaint deriveAngularGradientPaint(Point2D newCenter, Point2D newPoint2) {
		return new AngularGradientPaint(newCenter, newPoint2, colors, intervals, transform);
	}

	public AngularGradientPaint deriveAngularGradientPaint(Color[] newColors) {
		return new AngularGradientPaint(center, point2, newColors, intervals, transform);
	}

	public int getTransparency() {
		for (Color c : colors) {
			// One color with alpha below 255 makes the whole paint translucent; only all-opaque
			// colors report OPAQUE.
			if (c.getAlpha() != 255)
				return Transparency.TRANSLUCENT;
		}
		return Transparency.OPAQUE;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AngularGradientPaint))
			return false;
		AngularGradientPaint p = (AngularGradientPaint) obj;
		return center.equals(p.center) && point2.equals(p.point2) && Arrays.equals(colors, p.colors)
				&& Arrays.equals(intervals, p.intervals) && transform.equals(p.transform);
	}

	public int hashCode() {
		// Uses only center and colors, a subset of what equals compares, so equal paints still get
		// equal hashes.
		return center.hashCode() + 31 * Arrays.hashCode(colors);
	}

	public String toString() {
		return "AngularGradientPaint[ center=" + center + " point2=" + point2 + " colors=" + Arrays.toString(colors)
				+ " intervals=" + Arrays.toString(intervals) + "]";
	}

	/** The colors around a full turn, as ARGB values of a table of 1024 steps. */
	private int[] createTable() {
		int[] table = new int[1024];
		// Negative intervals count as zero width throughout the table.
		double total = 0;
		for (float f : intervals)
			total += Math.max(0, f);
		int spans = intervals.length;
		for (int i = 0; i < table.length; i++) {
			double pos = i / (double) table.length;
			int span = 0;
			double local = 0;
			if (total <= 0) {
				// no usable widths: the spans share the turn equally
				span = Math.min(spans - 1, (int) (pos * spans));
				local = pos * spans - span;
			} else {
				double at = pos * total, start = 0;
				// Walks forward while the next span ends at or before the position; the last span
				// takes whatever remains. With intervals {1,3}, index 512 gives pos .5 and at 2.
				// Span 0 ends at 1, so span 1 applies, with local (2-1)/3 ≈ .33.
				for (span = 0; span < spans - 1 && start + Math.max(0, intervals[span]) <= at; span++)
					start += Math.max(0, intervals[span]);
				double width = Math.max(0, intervals[span]);
				// A zero-width span shows its end color.
				local = width == 0 ? 1 : Math.min(1, (at - start) / width);
			}
			// The modulo lets the last span blend back into colors[0] when there are as many
			// intervals as colors; with one interval fewer, the last span ends on the last color.
			Color c1 = colors[span % colors.length], c2 = colors[(span + 1) % colors.length];
			table[i] = blend(c1, c2, local);
		}
		return table;
	}

	private static int blend(Color c1, Color c2, double f) {
		// Each channel is interpolated linearly and rounded by adding .5 before truncating, then
		// packed as ARGB for the default RGB color model.
		int a = (int) (c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * f + .5);
		int r = (int) (c1.getRed() + (c2.getRed() - c1.getRed()) * f + .5);
		int g = (int) (c1.getGreen() + (c2.getGreen() - c1.getGreen()) * f + .5);
		int b = (int) (c1.getBlue() + (c2.getBlue() - c1.getBlue()) * f + .5);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// The device transform is combined with the paint's own, so the inverse takes device
		// pixels into the coordinates of center and point2.
		AffineTransform full = new AffineTransform(xform);
		full.concatenate(transform);
		final AffineTransform inverse;
		try {
			inverse = full.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e);
		}
		final int[] table = createTable();
		// The start angle is measured in the same paint coordinates as the inverse-mapped pixel
		// points.
		final double startAngle = Math.atan2(point2.y - center.y, point2.x - center.x);
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
				return ColorModel.getRGBdefault();
			}

			public Raster getRaster(int x, int y, int w, int h) {
				WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
				int[] row = new int[w];
				double[] pt = new double[2];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						pt[0] = x + i + .5;
						pt[1] = y + j + .5;
						inverse.transform(pt, 0, pt, 0, 1);
						double a = Math.atan2(pt[1] - center.y, pt[0] - center.x) - startAngle;
						a = a / (2 * Math.PI);
						// Subtracting the floor folds the turn fraction into [0,1): -0.25 becomes
						// 0.75. The min keeps a value that rounds to 1 inside the table.
						a -= Math.floor(a);
						row[i] = table[Math.min(table.length - 1, (int) (a * table.length))];
					}
					raster.setDataElements(0, j, w, 1, row);
				}
				return raster;
			}
		};
	}
}
