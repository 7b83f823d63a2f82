/*
 * Describes an animation through what is needed to export it: its size, its frame count and
 * timing, how to paint a frame and its audio tracks. ScaledAnimation wraps one of these and passes
 * every call on, except size and painting.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

/**
 * A movie to be exported: a sequence of frames of a fixed size, each shown for a length of time,
 * with audio tracks.
 */
public interface Animation {

	public int getWidth();

	public int getHeight();

	public String getName();

	/** Renames the animation; returns whether it was renamed. */
	public boolean setName(String name);

	/** Whether {@link #setName(String)} is supported. */
	public boolean isRenameable();

	/** The length of the whole animation in seconds. */
	public double getLength();

	public int getFrameCount();

	/** How long a frame is shown, in units of which the time scale makes a second. */
	public int getFrameLength(int frameIndex, int timescale);

	/** The time scale that measures the frame lengths best. */
	public int getPreferredTimeScale();

	/** Whether the frame may hold transparent pixels. */
	public boolean isFrameAlphaEnabled(int frame);

	/**
	 * Paints a frame.
	 *
	 * @return the areas that differ from the previous frame, or null
	 */
	public Rectangle[] paint(Graphics2D g, float frame);

	/**
	 * AbstractAnimation.getAudioEntries treats the last of these tracks as the background track.
	 */
	public int getAudioTrackCount();

	public AudioTrack getAudioTrack(int index);

	/** The sound files of all audio tracks. */
	public File[] getAudioFiles();
}
