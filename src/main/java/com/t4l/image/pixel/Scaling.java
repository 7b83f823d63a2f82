/*
 * Computes a proportional size that fits a bounding box.
 */
package com.t4l.image.pixel;

import java.awt.Dimension;

/**
 * Size calculations for scaling images.
 */
public class Scaling {

	/**
	 * @return the largest size with the proportions of <code>size</code> that fits in
	 *         <code>max</code> (it may be larger than <code>size</code>).
	 */
	public static Dimension scaleDimensionsProportionally(Dimension size, Dimension max) {
		// The smaller ratio keeps both sides in bounds: 400x300 into 200x200 gives min(0.5, 0.667)
		// = 0.5, so 200x150, while 100x50 into 400x400 gives 4, so 400x200.
		double scale = Math.min((double) max.width / size.width, (double) max.height / size.height);
		return new Dimension((int) Math.round(size.width * scale), (int) Math.round(size.height * scale));
	}
}
