/*
 * Makes a blank icon of a given size; a new TYPE_INT_ARGB image starts fully transparent.
 */
package com.t4l.awt;

import com.t4l.i18n.LocalizedImageIcon;

import java.awt.image.BufferedImage;

/**
 * A transparent icon of a given size, backed by a <code>BufferedImage</code>: it stands in for a
 * missing icon, or keeps a place free.
 */
public class EmptyIcon extends LocalizedImageIcon {
	private static final long serialVersionUID = 1L;

	public EmptyIcon(int width, int height) {
		super(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}
}
