/*
 * Defines actions whose work runs on the manager's worker thread and reports progress through the
 * task description. Such an action may name resources it publishes and resources it needs;
 * attachPublishedResources receives the latter by name before use. By default it publishes nothing
 * and needs nothing.
 */
package com.t4l.action;

import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.tree.DocumentNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An action whose work runs on the action manager's own thread, reporting its progress through
 * a task description. It may publish resources (for example file data) that other copies of the
 * document need to perform it, and take them back in.
 */
public abstract class AsynchronousAction extends Action {
	private static final long serialVersionUID = 1L;

	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects) throws LockedException {
		// Passes a null selection, so the context's selection is used, and a null event key, so
		// this action is never concatenated with an earlier one.
		super(context, changedObjects, null, null);
	}

	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects, Object eventKey)
			throws LockedException {
		super(context, changedObjects, null, eventKey);
	}

	/**
	 * @param selectionBeforeAction the selection before the action, or null for the context's.
	 */
	public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects,
			DocumentNode[] selectionBeforeAction, Object eventKey) throws LockedException {
		super(context, changedObjects, selectionBeforeAction, eventKey);
	}

	/** The resources this action publishes, by name; none by default. */
	public Map<String, CollaborationResourceGenerator> getPublishedResources(ActionContext context) {
		// A new map is returned on every call, so callers may fill or change it without affecting
		// later calls.
		return new HashMap<String, CollaborationResourceGenerator>();
	}

	/** The names of the published resources this action needs; none by default. */
	public List<String> getRequiredResources() {
		// A new list is returned on every call; an empty list means attachPublishedResources gets
		// no entries to take in.
		return new ArrayList<String>();
	}

	/** Takes in the resources named by {@link #getRequiredResources()}; nothing by default. */
	public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
	}
}
