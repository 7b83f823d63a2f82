/*
 * Stores two end points with their tangents as floats and evaluates the cubic Hermite form at a
 * parameter t. getCubicSegment converts the arc from 0 to t into Bézier control points for a
 * PathIterator; setParameters must be called first, or every value is 0.
 */
package com.t4l.vb;

import com.bric.Joint;

/**
 * A cubic Hermite arc between two points of a curve. The arc leaves its first
 * point along that joint's leaving tangent (dx2, dy2) and reaches its second
 * point along that joint's arriving tangent (dx1, dy1). Joints of zeros give a
 * straight line.
 */
public class HermiticArc {
	float x0, y0, tx0, ty0;
	float x1, y1, tx1, ty1;

	public HermiticArc() {
	}

	/**
	 * Sets the arc's end points and tangents.
	 * 
	 * @param j1
	 *            the joint at the first point (its leaving tangent is used).
	 * @param j2
	 *            the joint at the second point (its arriving tangent is used).
	 */
	public void setParameters(int x1, int y1, Joint j1, int x2, int y2, Joint j2) {
		x0 = x1;
		y0 = y1;
		// A null joint gives a zero tangent at that end.
		tx0 = j1 == null ? 0 : j1.dx2;
		ty0 = j1 == null ? 0 : j1.dy2;
		this.x1 = x2;
		this.y1 = y2;
		tx1 = j2 == null ? 0 : j2.dx1;
		ty1 = j2 == null ? 0 : j2.dy1;
	}

	public float getStartX() {
		return x0;
	}

	public float getStartY() {
		return y0;
	}

	/** The x coordinate at <code>t</code> (0 at the first point, 1 at the second). */
	public float getX(float t) {
		return evaluate(t, x0, tx0, x1, tx1);
	}

	/** The y coordinate at <code>t</code> (0 at the first point, 1 at the second). */
	public float getY(float t) {
		return evaluate(t, y0, ty0, y1, ty1);
	}

	private static float evaluate(float t, float p0, float m0, float p1, float m1) {
		float t2 = t * t;
		float t3 = t2 * t;
		// These are the Hermite basis weights. At t = 0 the result is exactly p0, and at t = 1 it
		// is exactly p1.
		return (2 * t3 - 3 * t2 + 1) * p0 + (t3 - 2 * t2 + t) * m0
				+ (-2 * t3 + 3 * t2) * p1 + (t3 - t2) * m1;
	}

	/**
	 * This is the derivative in t of evaluate's polynomial. At t = 0 it equals m0 and at t = 1 it
	 * equals m1.
	 */
	private static float derivative(float t, float p0, float m0, float p1, float m1) {
		float t2 = t * t;
		return (6 * t2 - 6 * t) * p0 + (3 * t2 - 4 * t + 1) * m0
				+ (-6 * t2 + 6 * t) * p1 + (3 * t2 - 2 * t) * m1;
	}

	/**
	 * Writes the cubic B&eacute;zier segment of this arc from its start to
	 * <code>t</code> (1 for the whole arc): two control points and the end
	 * point, as a PathIterator's SEG_CUBICTO.
	 */
	public void getCubicSegment(float t, float[] coords) {
		float ex = getX(t);
		float ey = getY(t);
		// Taking the arc on [0, t] and stretching it to a full parameter range scales its velocity
		// by t. A Bézier's first control point is start + velocity / 3, which gives start + t·m0 /
		// 3 here.
		coords[0] = x0 + t * tx0 / 3;
		coords[1] = y0 + t * ty0 / 3;
		// The second control point is end − t·velocity(t) / 3. At t = 1 this is x1 − tx1 / 3.
		coords[2] = ex - t * derivative(t, x0, tx0, x1, tx1) / 3;
		coords[3] = ey - t * derivative(t, y0, ty0, y1, ty1) / 3;
		coords[4] = ex;
		coords[5] = ey;
	}
}
