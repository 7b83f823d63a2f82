/*
 * Stand-in for Flagstone Transform 2.x's FSMorphGradientFill (not served; only 3.0.2 is), written from
 * com.t4l.swf.SWFDocument's calls. Hands on to com.flagstone.transform.fillstyle.MorphGradientFill.
 */
package com.flagstone.transform;

import com.flagstone.transform.fillstyle.Gradient;
import com.flagstone.transform.fillstyle.MorphGradient;
import com.flagstone.transform.fillstyle.MorphGradientFill;

import java.util.ArrayList;
import java.util.List;

/**
 * A gradient fill whose placement changes from a start transform to an end transform as a shape
 * morphs; its stops stay the same.
 */
public class FSMorphGradientFill extends FSFillStyle {
	private final MorphGradientFill fill;

	/**
	 * @param type FSGradientFill.LINEAR or RADIAL.
	 * @param gradients the FSGradient stops, in order.
	 */
	public FSMorphGradientFill(int type, FSCoordTransform start, FSCoordTransform end, ArrayList gradients) {
		List<MorphGradient> list = new ArrayList<MorphGradient>();
		for (Gradient g : FSGradientFill.toList(gradients))
			list.add(new MorphGradient(g, g));
		fill = new MorphGradientFill(FSGradientFill.toType(type), FSCoordTransform.unwrap(start),
				FSCoordTransform.unwrap(end), list);
	}

	public int getType() {
		return FSGradientFill.toInt(fill.getType());
	}

	public FSCoordTransform getStartTransform() {
		return FSCoordTransform.wrap(fill.getStartTransform());
	}

	public FSCoordTransform getEndTransform() {
		return FSCoordTransform.wrap(fill.getEndTransform());
	}

	/** @return the FSGradient stops, in order. */
	public ArrayList getGradients() {
		List<Gradient> list = new ArrayList<Gradient>();
		for (MorphGradient g : fill.getGradients())
			list.add(g.getStart());
		return FSGradientFill.toFS(list);
	}
}
