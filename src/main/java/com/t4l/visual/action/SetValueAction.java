/*
 * Sets values of nodes as an undoable action. doWork saves the current values of the keys by node
 * ID the first time it runs, then calls apply on each node. undoWork writes the saved values back
 * and calls restored. concatenateAfter lets a later action on the same keys and nodes take over an
 * earlier one's saved values. Subclasses override apply to compute values themselves.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Sets values of nodes; undoing puts the old values back. Such actions on the same nodes and
 * keys, performed one after another with the same event key, become one undoable step.
 */
public class SetValueAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;

	private final String[] keys;
	private final Object[] values;
	/** The values before the first change, by node ID. */
	private HashMap<Long, Object[]> oldValues;

	public SetValueAction(InitiatingActionContext context, DocumentNode[] nodes, String key, Object value, Object eventKey)
			throws LockedException {
		this(context, nodes, new String[] { key }, new Object[] { value }, eventKey);
	}

	/**
	 * @param keys the keys this action changes (and undo restores).
	 * @param values the values {@link #apply(DocumentNode)} sets by default.
	 */
	protected SetValueAction(InitiatingActionContext context, DocumentNode[] nodes, String[] keys, Object[] values,
			Object eventKey) throws LockedException {
		super(context, nodes, eventKey);
		this.keys = keys;
		this.values = values;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Old values are taken only while none are held, so a redo keeps the values from before
		// the first change, and values taken over by concatenateAfter are not replaced.
		if (oldValues == null) {
			oldValues = new HashMap<Long, Object[]>();
			for (DocumentNode node : nodes) {
				Object[] old = new Object[keys.length];
				for (int i = 0; i < keys.length; i++)
					old[i] = node.getValue(keys[i]);
				oldValues.put(node.getID(), old);
			}
		}
		for (DocumentNode node : nodes)
			apply(node);
	}

	/** Changes one node. */
	protected void apply(DocumentNode node) {
		// values[i] goes to keys[i], so both arrays must have the same length.
		for (int i = 0; i < keys.length; i++)
			node.setValue(keys[i], values[i]);
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		for (DocumentNode node : getChangedObjects(context)) {
			Object[] old = oldValues.get(node.getID());
			for (int i = 0; i < keys.length; i++)
				node.setValue(keys[i], old[i]);
			restored(node);
		}
	}

	/** Called after the old values of a node are back. */
	protected void restored(DocumentNode node) {
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetValueAction other = (SetValueAction) earlierAction;
		// Both arrays are compared in order, so the same nodes in another order do not join.
		if (!Arrays.equals(keys, other.keys)
				|| !Arrays.equals(getChangedObjects(context, false), other.getChangedObjects(context, false)))
			return false;
		// Taking the earlier action's old values makes undoing this action restore the values from
		// before the earlier one.
		oldValues = other.oldValues;
		return true;
	}
}
