package com.t4l.awt;

/**
 * A view that can be asked to repaint, for example the window showing an animated member.
 */
public interface Repaintable {

	/** Schedules a repaint of this view. */
	public void repaint();
}
