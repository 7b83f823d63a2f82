package com.t4l.image;

/**
 * Settings for SVG images.
 */
public class SVGImageToolkit {

	/**
	 * Whether SVG images may be rasterized (turned into bitmaps) where a bitmap is needed, such as
	 * when they are imported or exported; applications that need their vector form set it false.
	 */
	public static boolean RASTERIZE_OK = false;
}
