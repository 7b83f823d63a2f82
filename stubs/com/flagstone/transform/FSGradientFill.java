/*
 * Stand-in for Flagstone Transform 2.x's FSGradientFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.GradientFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.Gradient;
import com.flagstone.transform.fillstyle.GradientFill;
import com.flagstone.transform.fillstyle.GradientType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills with a gradient: the gradient square (-16384 to 16384 on each axis) placed by a transform.
 */
public class FSGradientFill extends FSFillStyle {
	/** The SWF fill types of a linear and a radial gradient. */
	public static final int LINEAR = 16, RADIAL = 18;

	private final GradientFill fill;

	/** @param gradients the FSGradient stops, in order. */
	public FSGradientFill(int type, FSCoordTransform transform, ArrayList gradients) {
		fill = new GradientFill(toType(type), FSCoordTransform.unwrap(transform), toList(gradients));
	}

	/** @return LINEAR or RADIAL. */
	public int getType() {
		return toInt(fill.getType());
	}

	public FSCoordTransform getTransform() {
		return FSCoordTransform.wrap(fill.getTransform());
	}

	/** @return the FSGradient stops, in order. */
	public ArrayList getGradients() {
		return toFS(fill.getGradients());
	}

	static GradientType toType(int type) {
		if (type == LINEAR) return GradientType.LINEAR;
		if (type == RADIAL) return GradientType.RADIAL;
		throw new IllegalArgumentException("Unsupported gradient type: " + type);
	}

	static int toInt(GradientType type) {
		return type == GradientType.LINEAR ? LINEAR : RADIAL;
	}

	static List<Gradient> toList(List gradients) {
		List<Gradient> list = new ArrayList<Gradient>();
		for (Object g : gradients)
			list.add(((FSGradient) g).gradient);
		return list;
	}

	static ArrayList toFS(List<Gradient> gradients) {
		ArrayList<FSGradient> list = new ArrayList<FSGradient>();
		for (Gradient g : gradients)
			list.add(new FSGradient(g));
		return list;
	}
}
