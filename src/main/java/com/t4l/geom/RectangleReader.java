/*
 * Decides whether a shape is an axis-aligned rectangle by walking its path once. It collects
 * distinct corner points and rejects any curve or second subpath. It then checks that four points
 * alternate between horizontal and vertical sides.
 */
package com.t4l.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the outline of a shape to tell whether it is an upright rectangle.
 */
public class RectangleReader {

	/**
	 * @return whether the shape's outline is one path of straight segments through four corners
	 *         (repeated points and a closing segment aside), each side horizontal or vertical.
	 */
	public static boolean isRectangle(Shape shape) {
		List<double[]> points = new ArrayList<double[]>();
		double[] c = new double[6];
		for (PathIterator i = shape.getPathIterator(null); !i.isDone(); i.next()) {
			int type = i.currentSegment(c);
			// Close segments carry no point, so they are skipped; the return to the start is then
			// either absent or an explicit fifth point, handled below.
			if (type == PathIterator.SEG_CLOSE)
				continue;
			if ((type == PathIterator.SEG_MOVETO && !points.isEmpty()) || (type != PathIterator.SEG_MOVETO && type != PathIterator.SEG_LINETO))
				return false;
			double[] last = points.isEmpty() ? null : points.get(points.size() - 1);
			// Consecutive repeats are dropped, so moveTo(0, 0) followed by lineTo(0, 0) counts
			// once.
			if (last == null || last[0] != c[0] || last[1] != c[1])
				points.add(new double[] { c[0], c[1] });
		}
		int n = points.size();
		// A path drawn back to its start, e.g. (0,0) (10,0) (10,5) (0,5) (0,0), gives five points;
		// the last equals the first, so only four are checked.
		if (n == 5 && points.get(0)[0] == points.get(4)[0] && points.get(0)[1] == points.get(4)[1])
			n = 4;
		if (n != 4)
			return false;
		// Corner k checks side k and side k+1, wrapping around; a side of zero length passes
		// neither test.
		for (int k = 0; k < 4; k++) {
			double[] a = points.get(k), b = points.get((k + 1) % 4), d = points.get((k + 2) % 4);
			boolean horizontal = a[1] == b[1] && a[0] != b[0];
			boolean vertical = a[0] == b[0] && a[1] != b[1];
			// sides alternate: a horizontal side is followed by a vertical one and back
			if (!(horizontal && b[0] == d[0] && b[1] != d[1]) && !(vertical && b[1] == d[1] && b[0] != d[0]))
				return false;
		}
		return true;
	}
}
