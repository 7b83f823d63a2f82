/*
 * Filter whose result depends on a source object held by the subclass; filter forwards to
 * filterSource.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A filter that works from a source object the user picks (a shape, a picture file ...), which
 * {@link com.t4l.visual.VisualMemberFactory} turns into something to paint.
 */
public abstract class SourceFilter extends ImageFilter {
	private static final long serialVersionUID = 1L;

	public abstract Object getSrc();

	public abstract void setSrc(Object src);

	/** Changes the pixels of the image in place, using the source. */
	public abstract void filterSource(BufferedImage bi);

	/**
	 * Routes the generic entry point to filterSource, so subclasses implement only that method.
	 */
	public void filter(BufferedImage bi) {
		filterSource(bi);
	}
}
