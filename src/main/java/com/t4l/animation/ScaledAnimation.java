/*
 * Wraps another animation and paints each of its frames through one fixed transform built in the
 * constructor. That transform maps the source frame into a width-by-height frame, either
 * stretched, fitted inside it or cropped to fill it. Every other Animation call goes straight to
 * the source. The change areas the source reports are mapped through the same transform, so they
 * are in this animation's coordinates.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.File;

/**
 * An animation shown at another size: every frame of the source animation is painted scaled to
 * this width and height. Timing, name and sounds are those of the source.
 */
public class ScaledAnimation implements Animation {
	protected final Animation animation;
	private final int width, height;
	private final AffineTransform transform;

	/**
	 * @param animation the source animation.
	 * @param proportional true to keep the source's proportions (the frame is centered), false to
	 *        stretch it to the new size.
	 * @param width the new width.
	 * @param height the new height.
	 * @param crop when proportional: true to fill the whole new size and cut off what sticks out,
	 *        false to fit the whole frame inside it (leaving bars at its sides).
	 */
	public ScaledAnimation(Animation animation, boolean proportional, int width, int height, boolean crop) {
		this.animation = animation;
		this.width = width;
		this.height = height;
		// Worked example: a 640x480 source shown at 320x320 gives sx = 0.5 and sy = 0.667.
		double sx = (double) width / animation.getWidth(), sy = (double) height / animation.getHeight();
		if (proportional)
			sx = sy = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		// The offset centres the scaled frame. When fitting, (320 - 240) / 2 = 40 leaves bars at
		// top and bottom. When cropping, (320 - 427) / 2 is about -53 and cuts off both sides.
		// When stretching, the offset is 0.
		transform = AffineTransform.getTranslateInstance((width - animation.getWidth() * sx) / 2,
				(height - animation.getHeight() * sy) / 2);
		// The scale is added after the translation, so a source point is scaled first and then
		// shifted by the offset.
		transform.scale(sx, sy);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return animation.getName();
	}

	public boolean setName(String name) {
		return animation.setName(name);
	}

	public boolean isRenameable() {
		return animation.isRenameable();
	}

	public double getLength() {
		return animation.getLength();
	}

	public int getFrameCount() {
		return animation.getFrameCount();
	}

	public int getFrameLength(int frameIndex, int timescale) {
		return animation.getFrameLength(frameIndex, timescale);
	}

	public int getPreferredTimeScale() {
		return animation.getPreferredTimeScale();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return animation.isFrameAlphaEnabled(frame);
	}

	/** Paints the source frame scaled; the areas it reports are scaled the same way. */
	public Rectangle[] paint(Graphics2D g, float frame) {
		// Work happens on a copy of the caller's Graphics, so its clip, transform and hints are
		// left as they were. The finally block disposes the copy even if the source throws.
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle[] changed;
		try {
			// The first clip, in target coordinates, keeps painting inside this frame.
			g2.clipRect(0, 0, width, height);
			g2.transform(transform);
			// The second clip, in source coordinates after the transform, stops the source from
			// painting past its own edges. This keeps the fit bars untouched.
			g2.clipRect(0, 0, animation.getWidth(), animation.getHeight());
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			changed = animation.paint(g2, frame);
		} finally {
			g2.dispose();
		}
		// The rectangles are replaced in the array the source returned. Each is mapped into target
		// coordinates, rounded out to whole pixels and trimmed to the frame, so a cropped-away
		// area becomes an empty rectangle.
		if (changed != null) {
			for (int i = 0; i < changed.length; i++)
				changed[i] = transform.createTransformedShape(changed[i]).getBounds().intersection(
						new Rectangle(0, 0, width, height));
		}
		return changed;
	}

	public int getAudioTrackCount() {
		return animation.getAudioTrackCount();
	}

	public AudioTrack getAudioTrack(int index) {
		return animation.getAudioTrack(index);
	}

	public File[] getAudioFiles() {
		return animation.getAudioFiles();
	}
}
