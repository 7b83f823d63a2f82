/*
 * Builds a SetValueAction over the given nodes in one of two ways. One constructor stores a colour
 * under the background-fill key, together with an event key. The other stores a Boolean under the
 * fill-active key, with no event key.
 */
package com.t4l.awt.action;

import com.t4l.action.LockedException;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;

/**
 * Sets the background colour of visual components, or switches their background on or off.
 */
public class SetBackgroundFillAction extends SetValueAction {
	private static final long serialVersionUID = 1L;

	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] nodes, Color color, Object eventKey)
			throws LockedException {
		super(context, nodes, VisualComponent.BACKGROUND_FILL_KEY, color, eventKey);
	}

	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] nodes, boolean active)
			throws LockedException {
		super(context, nodes, VisualComponent.BACKGROUND_FILL_ACTIVE_KEY, Boolean.valueOf(active), null);
	}
}
