/*
 * Stand-in for com.bric.Joint, outside code that no registry serves. Written
 * from its callers in com.t4l.vb (VBCurve, HermiticArc) with only the members
 * they use.
 */
package com.bric;

import java.io.Serializable;

/**
 * The two tangents of a curve at one of its points: (dx1, dy1) is the tangent
 * of the arc arriving at the point, (dx2, dy2) the tangent of the arc leaving
 * it. A joint of zeros makes a sharp corner (straight segments meet there).
 */
public class Joint implements Serializable {
	private static final long serialVersionUID = 1L;

	public float dx1, dy1, dx2, dy2;

	public Joint() {
	}

	public Joint(Joint j) {
		this(j.dx1, j.dy1, j.dx2, j.dy2);
	}

	public Joint(float dx1, float dy1, float dx2, float dy2) {
		this.dx1 = dx1;
		this.dy1 = dy1;
		this.dx2 = dx2;
		this.dy2 = dy2;
	}

	/**
	 * Sets this joint to the blend of two joints: <code>a</code> at fraction
	 * 0, <code>b</code> at fraction 1.
	 */
	public void blendJoints(Joint a, Joint b, float fraction) {
		float f = 1 - fraction;
		dx1 = a.dx1 * f + b.dx1 * fraction;
		dy1 = a.dy1 * f + b.dy1 * fraction;
		dx2 = a.dx2 * f + b.dx2 * fraction;
		dy2 = a.dy2 * f + b.dy2 * fraction;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint)) {
			return false;
		}
		Joint j = (Joint) obj;
		return dx1 == j.dx1 && dy1 == j.dy1 && dx2 == j.dx2 && dy2 == j.dy2;
	}

	public int hashCode() {
		return Float.floatToIntBits(dx1) ^ 31 * Float.floatToIntBits(dy1)
				^ 961 * Float.floatToIntBits(dx2) ^ 29791 * Float.floatToIntBits(dy2);
	}
}
