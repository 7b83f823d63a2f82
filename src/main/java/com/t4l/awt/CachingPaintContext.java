/*
 * Renders a CachingTexturePaint. Each device pixel center goes through the inverse transform into
 * the anchor rectangle, then into image pixels, and pixel wraps the coordinates so the image
 * tiles. The pixels are fetched from paint.getSourceArray at the first getRaster after
 * construction or after clean_up. getRaster and clean_up share the instance lock, so the pixels
 * are never cleared while a raster is being built.
 */
package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The PaintContext of a {@link CachingTexturePaint}: tiles the paint's cached pixels over its
 * anchor rectangle, seen through a transform, with nearest-pixel or (antialiased) bilinear
 * sampling. It is kept and reused while its paint is used; {@link #clean_up()} lets go of the
 * pixels, which are read again when next needed.
 */
public class CachingPaintContext implements PaintContext {
	private final CachingTexturePaint paint;
	private final AffineTransform inverse;
	private final boolean antialias;
	private final Rectangle2D anchor;
	private int[] pixels;

	public CachingPaintContext(CachingTexturePaint paint, AffineTransform transform, boolean antialias) {
		this.paint = paint;
		this.antialias = antialias;
		this.anchor = paint.getAnchorRect();
		try {
			this.inverse = transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets go of the pixels. */
	public synchronized void clean_up() {
		pixels = null;
	}

	public void dispose() {
		// kept for reuse: see clean_up
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	public synchronized Raster getRaster(int x, int y, int w, int h) {
		if (pixels == null)
			pixels = paint.getSourceArray();
		int iw = paint.imageW, ih = paint.imageH;
		// Converts anchor units to image pixels: a 100-pixel-wide image on a 50-wide anchor gives
		// 2.
		double sx = iw / anchor.getWidth(), sy = ih / anchor.getHeight();
		WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
		int[] row = new int[w];
		double[] pt = new double[2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				pt[0] = x + i + .5;
				pt[1] = y + j + .5;
				inverse.transform(pt, 0, pt, 0, 1);
				// Subtracting .5 puts pixel centers on whole numbers, so bilinear weights give a
				// pixel's exact color at its center.
				double u = (pt[0] - anchor.getX()) * sx - .5, v = (pt[1] - anchor.getY()) * sy - .5;
				if (!antialias) {
					row[i] = pixel(Math.round((float) u), Math.round((float) v), iw, ih);
					continue;
				}
				// Uses floor rather than a cast, so a u of -0.3 picks -1, which pixel wraps to the
				// last column.
				int u0 = (int) Math.floor(u), v0 = (int) Math.floor(v);
				double fu = u - u0, fv = v - v0;
				int p00 = pixel(u0, v0, iw, ih), p10 = pixel(u0 + 1, v0, iw, ih);
				int p01 = pixel(u0, v0 + 1, iw, ih), p11 = pixel(u0 + 1, v0 + 1, iw, ih);
				int argb = 0;
				// Each 8-bit channel, from blue at shift 0 to alpha at 24, is blended on its own
				// and rounded.
				for (int shift = 0; shift < 32; shift += 8) {
					double top = ((p00 >>> shift) & 0xff) * (1 - fu) + ((p10 >>> shift) & 0xff) * fu;
					double bottom = ((p01 >>> shift) & 0xff) * (1 - fu) + ((p11 >>> shift) & 0xff) * fu;
					argb |= ((int) (top * (1 - fv) + bottom * fv + .5)) << shift;
				}
				row[i] = argb;
			}
			raster.setDataElements(0, j, w, 1, row);
		}
		return raster;
	}

	/** The pixel at (u,v) of the tiled image. */
	private int pixel(int u, int v, int iw, int ih) {
		// Java's % keeps the dividend's sign, so -1 % 100 is -1; adding iw turns that into 99.
		u %= iw;
		v %= ih;
		if (u < 0)
			u += iw;
		if (v < 0)
			v += ih;
		return pixels[v * iw + u];
	}
}
