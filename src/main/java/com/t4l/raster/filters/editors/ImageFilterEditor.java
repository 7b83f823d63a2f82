/*
 * Base Swing panel for a filter's settings; subclasses build controls that change the filter held
 * here.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import javax.swing.JPanel;

/**
 * A panel of controls that change the settings of an image filter.
 */
public abstract class ImageFilterEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses cast this to their own filter type when their controls change.
	 */
	protected ImageFilter filter;

	public ImageFilter getImageFilter() {
		return filter;
	}

	/** Makes the controls edit another filter. */
	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
	}
}
