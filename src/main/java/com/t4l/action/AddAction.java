/*
 * Wraps an add-nodes plan as an undoable plan action and takes the plan's own selection as the
 * selection after the action. Undo therefore restores the selection from before.
 */
package com.t4l.action;

import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.Plan;

/**
 * Adds canvases or scenes to an animation as an add plan says; the new nodes are selected
 * afterwards.
 */
public class AddAction extends Plan.PlanAction {
	private static final long serialVersionUID = 1L;

	/** The ways nodes are added. */
	public enum AddType {
		/** Inserted at a place; the audio after it moves on by their length. */
		NORMAL
	}

	public AddAction(InitiatingActionContext context, AddNodesPlan plan) throws LockedException {
		super(context, plan);
		// Set after the superclass constructor, so it overrides the default where the selection
		// after falls back to the selection before.
		setSelectionAfterAction(plan.getSelectionAfterAction());
	}
}
