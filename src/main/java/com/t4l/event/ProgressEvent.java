/*
 * Carries a task's progress to listeners as a fraction. The constructor clamps it into 0..1, so
 * for example 1.5 is stored as 1 and -0.2 as 0.
 */
package com.t4l.event;

import java.util.EventObject;

/**
 * Reports the progress of a task as a fraction from 0 (nothing done) to 1 (finished).
 */
public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final float progress;

	/**
	 * @param source the object whose progress changed.
	 * @param progress the fraction done; values outside [0, 1] are clamped.
	 */
	public ProgressEvent(Object source, float progress) {
		super(source);
		this.progress = Math.max(0f, Math.min(1f, progress));
	}

	/** @return the fraction done, from 0 to 1. */
	public float getProgress() {
		return progress;
	}
}
