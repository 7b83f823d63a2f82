/*
 * Describes a paint that tiles an image, exposing the image, the anchor rectangle each tile
 * covers, and a transform; the interface offers no setters, so changed versions come from the two
 * derive methods, which return new paints.
 */
package com.t4l.awt;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A paint that tiles an image over an anchor rectangle, like java.awt.TexturePaint, with its own
 * transform.
 */
public interface IsTexturePaint extends Paint {
	public BufferedImage getImage();

	/** The rectangle one tile of the image covers. */
	public Rectangle2D getAnchorRect();

	public AffineTransform getTransform();

	/** A copy of this paint with another anchor rectangle. */
	public IsTexturePaint derive(Rectangle2D newAnchorRect);

	/**
	 * A copy of this paint whose image is transformed.
	 *
	 * @param replace true to use the transform alone, false to combine it with this paint's
	 */
	public IsTexturePaint derive(AffineTransform newTransform, boolean replace);
}
