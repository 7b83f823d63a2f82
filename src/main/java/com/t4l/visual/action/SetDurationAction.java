/*
 * Sets the duration of canvases through their time scale and cadence, the two keys saved for undo;
 * apply computes the values itself, so none are passed.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Sets the duration of canvases, in a time scale of at least 600 units a second.
 */
public class SetDurationAction extends SetValueAction {
	private static final long serialVersionUID = 1L;

	private final float duration;

	/**
	 * @param duration the new duration in seconds.
	 */
	public SetDurationAction(InitiatingActionContext context, VisualCanvas[] canvases, float duration, Object eventKey)
			throws LockedException {
		super(context, canvases, new String[] { VisualCanvas.CADENCE_KEY, VisualCanvas.TIME_SCALE_KEY }, null, eventKey);
		this.duration = duration;
	}

	@Override
	protected void apply(DocumentNode node) {
		VisualCanvas canvas = (VisualCanvas) node;
		// The time scale is raised to at least 600 before the cadence is worked out in it, rounded
		// to the nearest unit: 2.5 seconds gives 1500 at 600 and 2500 at 1000.
		int timeScale = Math.max(canvas.getTimeScale(), 600);
		canvas.setTimeScale(timeScale);
		canvas.setCadence(Math.round(duration * timeScale));
	}
}
