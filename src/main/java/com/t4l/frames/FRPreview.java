/*
 * Shows a canvas in a panel: either the one being edited, or during playback whichever canvas and
 * tick the player passes to setPlaybackFrame. Playback swaps canvases with property-change events
 * switched off, so listeners only hear of changes made through setCanvas. Each finished paint
 * stamps lastRepaint for the player to compare against.
 */
package com.t4l.frames;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;

/**
 * The preview of the Frames window: the canvas being edited, or while playing, the canvas at the
 * playhead at its tick. It notes when it last finished painting, so playback can wait for each
 * frame to show.
 */
public class FRPreview extends VisualCanvasPanel {
	private static final long serialVersionUID = 1L;

	/** The composite onion skins (earlier canvases shown faintly) are painted with. */
	public static final Composite onionSkinComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

	/** The system time (ms) at which painting last finished. */
	public volatile long lastRepaint = 0;

	public void setCanvas(VisualCanvas canvas) {
		// An ordinary canvas change always starts at the default tick, dropping any tick left over
		// from playback.
		tick = VisualComponent.DEFAULT_TICK;
		super.setCanvas(canvas);
	}

	/**
	 * Shows a canvas at a tick while playing, without telling listeners of the canvas change
	 * (which would stop playback).
	 */
	public void setPlaybackFrame(final VisualCanvas canvas, float tick) {
		if (canvas == null)
			return;
		this.tick = tick;
		// The same canvas is kept and only repainted at the new tick.
		if (canvas != getCanvas()) {
			// While this flag is off, firePropertyChange below drops every event raised inside
			// super.setCanvas.
			setNotifying(false);
			try {
				super.setCanvas(canvas);
			} finally {
				// Runs even if the swap throws, so later setCanvas calls still reach listeners.
				setNotifying(true);
			}
		}
		repaint();
	}

	private boolean notifying = true;

	private void setNotifying(boolean b) {
		notifying = b;
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (notifying)
			super.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The time is stamped after the superclass paint returns, so it marks a completed frame;
		// volatile makes the write visible to threads other than the painting one.
		lastRepaint = System.currentTimeMillis();
	}
}
