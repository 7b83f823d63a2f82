package com.t4l.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;

import java.util.Collection;
import java.util.Vector;

/**
 * An action representing the removal of one or more nodes from a document.
 */
public class RemoveAction extends AsynchronousAction
{
    private static final long serialVersionUID = 1L;
    /**
     * Data describing the object which have been removed by this action. This is needed in order to
     * undo the action.
     */
    ChildData [] data;
    
    boolean cutAction; // set when the removal is part of a cut
    
    /**
     * Here the nodes are not filtered through isolateUnlockedObjects, and abortIfLocked returns
     * false.
     */
    public static class IgnoreLocked extends RemoveAction {
	private static final long serialVersionUID = 1L;
	public IgnoreLocked(InitiatingActionContext context,
		DocumentNode [] children) throws LockedException {
	    super(context, children, false, true);
	}
	@Override
	public boolean abortIfLocked() {
	    return false;
	}
    }
    /**
     * Creates a remove action from a collection of DocumentNodes.
     *
     * @param context      The initiating context.
     * @param children     The nodes which will be removed.
     */
    public RemoveAction(InitiatingActionContext context, DocumentNode[] children) 
	    throws LockedException {
	this(context, children, false, false);
    }

    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
	// This locks every removed subtree plus all children of the removed nodes' parents, the
	// siblings around the removed nodes.
	DocumentNode [] changed = getChangedObjects(context, false);
	// Locks the removed subtrees and the children of their parents.
	return Lists.newArrayList(Iterables.concat(
		DocumentNodeLock.lockDescendants(changed),
		DocumentNodeLock.lockChildren(DocumentNodeUtils.getParents(changed))));
    }
    
    public static DocumentNode[] resolveParents(DocumentNode[] objects) {
	DocumentNode [] list = objects;
	
	// Arrays of zero or one entry are returned as the same array.
	if (list.length <= 1) return list;
	Vector<DocumentNode> result = new Vector<DocumentNode>();
	for (int i = 0; i < list.length; ++i) {
	    if (list[i] instanceof DocumentNode) {
		// A node is dropped when any ancestor is also listed, so [A, A's child B, C] becomes [A,
		// C].
		if (!isParentInList(list[i], list)) result.add(list[i]);
	    } else result.add(list[i]);
	}
	return result.toArray(new DocumentNode[result.size()]);
    }
    
    private static boolean isParentInList(DocumentNode child, Object[] list) {
	// This climbs parent by parent up to the root.
	DocumentNode parent = child.getParent();
	if (parent == null) return false;
        for (int i = 0; i < list.length; ++i)
	    if (list[i].equals(parent))
		return true;
	return isParentInList(parent, list);
    }

    private RemoveAction(InitiatingActionContext context, DocumentNode[] children, boolean cutAction, boolean ignoreLocked) throws LockedException {
	// The resolved list becomes the changed objects, and the unresolved list goes to the
	// superclass as the second argument.
	super(context, resolveParents(ignoreLocked ? children : isolateUnlockedObjects(children)), ignoreLocked ? children : isolateUnlockedObjects(children), null);
	// From here on, children is the resolved list, not the argument.
	children = getChangedObjects(context);
	data = new ChildData[children.length];
	this.cutAction = cutAction;
	// Duplicates are found by identity, and the exception fires at the first earlier copy.
	for (int i = 0; i < children.length; ++i)
	    if (i != getLastIndex(children, children[i])) {
	        throw new IllegalArgumentException("At least one object was listed more than once.");
	    }
	    else {
		data[i] = new ChildData(children[i]);
	    }
 	// This is checked after the loop, so an empty resolved list builds no ChildData.
 	if (children.length == 0)
	    throw new IllegalArgumentException(Strings.Get("RemoveAction.NoObjectsError"));
    }

    /**
     * Compares with ==, and returns -1 when the object is absent.
     */
    public static int getLastIndex(Object [] array, Object object) {
        for (int i = array.length - 1; i >= 0; --i)
            if (array[i] == object)
		return i;
	return -1;
    }

    /**
     * Remove actions should not be concatenated with any other actions.
     *
     */
    @Override
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
	return false;
    }

    @Override
    public boolean shouldRunInsideAWT(ActionContext context) {
        return false;
    }
    
    /**
     * Performs the action.  Each child object is unlinked from its parent.
     */
    @Override
    public void doWork(ActionContext context, TaskDescription taskDescription) {
	taskDescription.setIndeterminate(false);
	taskDescription.setMaximum(data.length);
	// Children are removed in reverse order.
	for (int i = data.length - 1; i >= 0; --i) {
	    data[i].remove(context);
	    // The progress value counts up as the loop counts down. For 3 entries it reports 0, 1, 2
	    // against a maximum of 3.
	    taskDescription.setProgress(data.length - 1 - i);
	}
	// One null entry clears the whole selection after action.
	boolean selcheck = true;
        Object [] selection = getSelectionAfterAction(context);
        for (int i = 0; i < selection.length; ++i) {
            if (selection[i] == null)
                selcheck = false;
        }
        if (!selcheck)
            setSelectionAfterAction(new DocumentNode[0]);
    }
    
    
    /**
     * Undoes the action.  Each child node is reinserted in its original index place
     *  in its parent node.
     */
    @Override
    public void undoWork(ActionContext context, TaskDescription taskDescription) {
	Object [] nodes = new Object[data.length];
	for (int i = 0; i < data.length; ++i) {
	    DocumentNode node = data[i].reinsert(context);
	    // The ChildData is rebuilt from the reinserted node, so a redo removes the node now in the
	    // tree.
	    data[i] = new ChildData(node);
	    nodes[i] = node;
	}
	// After undo, the reinserted nodes, in data order, become the selection before action.
	setSelectionBeforeAction(getPath(nodes));
    }
}
