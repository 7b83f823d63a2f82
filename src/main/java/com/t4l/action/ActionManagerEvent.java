/*
 * Carries to listeners the manager that ran an action, the action itself and the context it ran
 * in. It is created on the event dispatch thread after each perform, undo or redo.
 */
package com.t4l.action;

import java.util.EventObject;

/**
 * Tells that an action was performed, undone or redone.
 */
public class ActionManagerEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final Action action;
	private final Action.ActionContext context;

	public ActionManagerEvent(ActionManager source, Action action, Action.ActionContext context) {
		super(source);
		this.action = action;
		this.context = context;
	}

	public Action getSourceAction() {
		return action;
	}

	/** The context the action ran in. */
	public Action.ActionContext getContext() {
		return context;
	}
}
