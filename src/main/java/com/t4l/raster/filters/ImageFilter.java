/*
 * Base type of filters that change a BufferedImage in place, named by a strings key. Subclasses
 * are serializable so they can sit in a document, and cloneable so a copy can be edited apart from
 * the original.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A filter that changes the pixels of an image in place. A filter stored in a document under
 * {@link #IMAGEFILTER_GLOBAL_KEY} applies to every canvas of that document.
 */
public abstract class ImageFilter implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The document value key of the filter applied to every canvas. */
	public static final String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global";

	/** The name of this filter, a strings key. */
	public abstract String getName();

	/** Filters the pixels of the image in place. */
	public abstract void filter(BufferedImage bi);

	/**
	 * Shallow copy through Object.clone; the class is Cloneable, so the catch only wraps a case
	 * Object.clone does not raise here.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
