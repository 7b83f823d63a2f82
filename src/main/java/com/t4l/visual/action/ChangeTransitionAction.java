/*
 * Changes the transition settings of transition canvases as an undoable SetValueAction. KEYS names
 * the values saved before the change and written back on undo. No default values are passed,
 * because apply calls the canvas's own setters instead. A null transition leaves the transition as
 * it is, and a null backgroundActive leaves the background alone; that is how the option-only
 * constructor works. After an undo, restored clears each canvas's thumbnails.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Color;

/**
 * Changes the transition of transition canvases: its option alone, or the transition, option and
 * background together.
 */
public class ChangeTransitionAction extends SetValueAction {
	private static final long serialVersionUID = 1L;

	private static final String[] KEYS = { TransitionCanvas.TRANSITION_KEY, TransitionCanvas.TRANSITION_OPTION_KEY,
			DocumentNode.NAME_KEY, VisualComponent.BACKGROUND_FILL_KEY, VisualComponent.BACKGROUND_FILL_ACTIVE_KEY };

	private final Transition transition;
	private final TransitionOption option;
	private final Boolean backgroundActive;
	private final Color background;

	/** Changes the option of the canvases' transitions. */
	public ChangeTransitionAction(InitiatingActionContext context, TransitionCanvas[] canvases, TransitionOption option)
			throws LockedException {
		this(context, canvases, null, option, null, null);
	}

	public ChangeTransitionAction(InitiatingActionContext context, TransitionCanvas[] canvases, Transition transition,
			TransitionOption option, boolean backgroundActive, Color background) throws LockedException {
		this(context, canvases, transition, option, Boolean.valueOf(backgroundActive), background);
	}

	private ChangeTransitionAction(InitiatingActionContext context, TransitionCanvas[] canvases, Transition transition,
			TransitionOption option, Boolean backgroundActive, Color background) throws LockedException {
		// No values are passed because the overridden apply never reads them.
		super(context, canvases, KEYS, null, null);
		this.transition = transition;
		this.option = option;
		this.backgroundActive = backgroundActive;
		this.background = background;
	}

	@Override
	protected void apply(DocumentNode node) {
		TransitionCanvas canvas = (TransitionCanvas) node;
		if (transition != null)
			canvas.setTransition(transition);
		// The option is set by both forms of the action.
		canvas.setTransitionOption(option);
		if (backgroundActive != null) {
			canvas.setBackgroundFillActive(backgroundActive.booleanValue());
			// The fill and its active flag change together; the fill may be null.
			canvas.setBackgroundFill(background);
		}
	}

	/**
	 * Runs once a canvas's old values are back.
	 */
	@Override
	protected void restored(DocumentNode node) {
		((TransitionCanvas) node).clearThumbnails();
	}
}
