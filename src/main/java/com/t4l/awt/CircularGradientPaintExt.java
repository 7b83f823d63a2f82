/*
 * Wraps a RadialGradientPaint whose center and focus are the same point, with a radius equal to
 * the distance from an outer point to that center; painting and transparency are delegated to it.
 * The two points are kept as serializable fields. Because the wrapped paint is transient, it is
 * written after the default fields through a SerializableGradientPaint and read back in the same
 * order. The color getters read the two ends of the wrapped paint's color array.
 */
package com.t4l.awt;

import com.t4l.geom.SerializablePoint2D;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable circular gradient paint, defined by an outer point and a center point, wrapping a RadialGradientPaint.
 */
public class CircularGradientPaintExt implements Paint, Serializable
{
	//Id
	private static final long serialVersionUID = 1L;

	//Instance data
	private transient RadialGradientPaint realPaint;

	/**
	 * Point on the circle's edge; its distance to point2 is the radius.
	 */
	SerializablePoint2D point1;
	/**
	 * Center of the circle, also used as the gradient's focus.
	 */
	SerializablePoint2D point2;

	//Methods
	private void setPoint1(Point2D point)
	{
		this.point1 = new SerializablePoint2D(point);
	}

	@Override
	public String toString()
	{
		return ("CircularGradientPaintExt[ point1=" + point1 + " point2=" + point2 + " paint=" + realPaint + "]");
	}

	@Override
	public boolean equals(Object obj)
	{
		// A null argument fails this instanceof test, so it returns false before the identity
		// check.
		if (!(obj instanceof CircularGradientPaintExt))
			return false;
		if (obj == this)
			return true;

		CircularGradientPaintExt other = (CircularGradientPaintExt) obj;

		// hashCode uses only the two points, which stays consistent because equal objects must
		// have equal points.
		boolean equals = point1.equals(other.point1);
		equals &= point2.equals(other.point2);
		equals &= PaintUtils.paintsEqual(realPaint, other.realPaint);

		return equals;
	}

	@Override
	public int hashCode()
	{
		return 31 * getPoint1().hashCode() + getPoint2().hashCode();
	}

	public Point2D getPoint1()
	{
		// Returns a fresh copy, so callers cannot change the stored point.
		Point2D point = new Point2D.Double();
		point.setLocation(point1);

		return point;
	}

	public AffineTransform getTransform()
	{
		return realPaint.getTransform();
	}

	public Point2D getPoint2()
	{
		Point2D point = new Point2D.Double();
		point.setLocation(point2);

		return point;
	}

	private void setPoint2(Point2D point)
	{
		this.point2 = new SerializablePoint2D(point);
	}

	public Color getColor2()
	{
		// The first fraction's color is drawn at the center (point2), hence the name getColor2.
		Color[] colors = realPaint.getColors();
		return colors[0];
	}

	public Color getColor1()
	{
		Color[] colors = realPaint.getColors();
		// The last fraction's color is drawn at the radius, where point1 lies.
		return colors[colors.length - 1];
	}

	public CircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint, Color[] colors, float[] fractions)
	{
		this(outerPoint, centerPoint, colors, fractions, null);
	}

	public CircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint, Color[] colors, float[] fractions, AffineTransform t)
	{
		setPoint1(outerPoint);
		setPoint2(centerPoint);

		// For example, outer (3,4) and center (0,0) give a radius of 5.
		double radius = outerPoint.distance(centerPoint);

		// A null transform means the identity transform.
		if (t == null)
			t = new AffineTransform();

		//the center point is also the focus point
		realPaint =
					new RadialGradientPaint(centerPoint, (float) radius, centerPoint, fractions, colors,
								MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, t);
	}

	public CircularGradientPaintExt deriveCircularGradientPaintExt(Point2D outerPoint, Point2D centerPoint)
	{
		// The four-argument constructor passes a null transform, so the derived paint keeps the
		// colors and fractions but uses the identity transform.
		return new CircularGradientPaintExt(outerPoint, centerPoint, getColors(), getIntervals());
	}

	public Rectangle2D getBounds()
	{
		// For example, center (0,0) and radius 5 give the square (-5,-5,10,10), which is passed
		// with the paint's transform to MiscAWT.getBounds.
		double distance = getPoint1().distance(getPoint2());
		Ellipse2D.Double ellipse =
					new Ellipse2D.Double(getPoint2().getX() - distance, getPoint2().getY() - distance, 2 * distance, 2 * distance);

		return MiscAWT.getBounds(ellipse, getTransform(), null);
	}

	public float[] getIntervals()
	{
		return realPaint.getFractions();
	}

	public Color[] getColors()
	{
		return realPaint.getColors();
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform transform,
				RenderingHints hints)
	{
		return realPaint.createContext(cm, deviceBounds, userBounds, transform, hints);
	}

	public int getTransparency()
	{
		return realPaint.getTransparency();
	}

	public boolean isCyclic()
	{
		// The wrapped paint is built with NO_CYCLE.
		return false;
	}

	public RadialGradientPaint getPaint()
	{
		return realPaint;
	}

	/**
	 * Writes the points, then the wrapped gradient as a SerializableGradientPaint.
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes point1 and point2; realPaint is transient, so it is written separately
		// afterwards.
		out.defaultWriteObject();
		out.writeObject(new SerializableGradientPaint(realPaint));
	}

	/**
	 * Reads the points, then restores the wrapped gradient from a SerializableGradientPaint.
	 * 
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		SerializableGradientPaint paint = (SerializableGradientPaint) in.readObject();
		// readObject must mirror writeObject's order: default fields first, then the gradient.
		realPaint = (RadialGradientPaint) paint.getPaint();
	}
}
