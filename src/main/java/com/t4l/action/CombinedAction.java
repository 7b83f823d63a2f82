package com.t4l.action;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
  *  A composite action, containing two or more child actions. When performing this action,
  *  each of the child actions will be executed in sequence.
  */
public class CombinedAction extends AsynchronousAction {

    private static final long serialVersionUID = 1L;

    /**
     * Controls how the selections of the subactions are treated after the action has run.<br>
     * By default, these <b>selections</b> are <b>ignored</b>. With RECALCULATE_IF_UNDEFINED they are
     * collected only when this action has no selection after action of its own; with
     * RECALCULATE_ALWAYS they are always collected and become the selection after action.
     */
    public enum PostActionSelection { 
	DEFAULT, RECALCULATE_IF_UNDEFINED, RECALCULATE_ALWAYS
    }
    
    /**
     * The default leaves the subaction selections unused; only setUseSubActionPostSelections
     * changes this.
     */
    private PostActionSelection postActionSelection = PostActionSelection.DEFAULT;
    
    /**
     * All subactions.
     */
    Action [] actions;
    
    /**
     * Records which subactions completed during the last run of doWork. Not serialized.
     */
    private transient Boolean [] passed;

    /**
     * This constructor initializes a combined action so that it represents the union of two existing actions.
     * To combine more than two actions, use the array or collection constructor.
     */
    public CombinedAction(InitiatingActionContext context, Action a1, Action a2)
	    throws LockedException {
        this(context, new Action[] { a1, a2 });
    }

    /**
     * This constructor initializes a combined action so that it represents the union of three existing actions.
     * To combine more than three actions, use the array or collection constructor.
     */
    public CombinedAction(InitiatingActionContext context, Action a1, Action a2, Action a3)
    	throws LockedException {
        this(context, new Action[] { a1, a2, a3 });
    }

    /**
     * This constructor initializes a combined action so that it represents the union of four existing actions.
     * To combine more than four actions, use the array or collection constructor.
     */
    public CombinedAction(InitiatingActionContext context, Action a1, Action a2, Action a3, Action a4)
	    throws LockedException {
        this(context, new Action[] { a1, a2, a3, a4 });
    }
	
    /**
     * This constructor initializes a combined action so that it represents a collection of
     * existing actions.
     */
    public CombinedAction(InitiatingActionContext context, Collection<? extends Action> actionsCollection)
	    throws LockedException {
        // The array keeps the collection's iteration order, and that order is the order in which
        // doWork runs the children.
        this(context, actionsCollection.toArray(new Action[actionsCollection.size()]));
    }

    @Override
    public String toString() {
	return Objects.toStringHelper(this)
		.add("id", getActionID())
		.add("sub", Arrays.toString(actions))
		.toString();
    }
    
    @Override
    public Map<String, CollaborationResourceGenerator> getPublishedResources(ActionContext context) {
	Map<String, CollaborationResourceGenerator> allResources = Maps.newHashMap();
	// Only AsynchronousAction children take part. Each key gets the child's action ID and a dot in
	// front, so key "node" of child "a3" is published as "a3.node".
	Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions), AsynchronousAction.class);
	for (AsynchronousAction action : asyncActions) {
	    Map<String, CollaborationResourceGenerator> resources = action.getPublishedResources(context); 
	    for (Map.Entry<String, CollaborationResourceGenerator> entry : resources.entrySet()) {
		allResources.put(action.getActionID() + "." + entry.getKey(), entry.getValue());
	    }
	}
	return allResources;
    }
    
    @Override
    public List<String> getRequiredResources() {
	List<String> allRequired = new ArrayList<String>();
	Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions), AsynchronousAction.class);
	for (AsynchronousAction action : asyncActions) {
	    for (String required : action.getRequiredResources()) {
		// Required names get the same "ID." prefix as published keys, so they match the names
		// built in getPublishedResources.
		allRequired.add(action.getActionID() + "." + required);
	    }
	}
	return allRequired;
    }
    
    @Override
    public void attachPublishedResources(Map<String, Serializable> allResources) throws Exception {
	Iterable<AsynchronousAction> asyncActions = Iterables.filter(Arrays.asList(actions), AsynchronousAction.class);
	for (AsynchronousAction action : asyncActions) {
	    // The extra 1 skips the dot, so "a3.node" is handed back to child "a3" as "node".
	    int idLength = action.getActionID().length();
	    Map<String, Serializable> resources = Maps.newHashMap();
	    for (Map.Entry<String, Serializable> entry : allResources.entrySet()) {
		if (entry.getKey().startsWith(action.getActionID() + ".")) {
		    resources.put(entry.getKey().substring(idLength + 1), entry.getValue());
		}
	    }
	    // Each child gets a new map, even when it is empty.
	    action.attachPublishedResources(resources);
	}
    }	
    
    /**
     * @see com.t4l.action.Action#setSelectionBeforeAction
     *      (com.t4l.tree.DocumentNode[])
     */
    @Override
    public void setSelectionBeforeAction(DocumentNode[] newObjects) {
        // Children are updated before this action's own selection.
        for (int i = 0; i < actions.length; ++i)
            actions[i].setSelectionBeforeAction(newObjects);

        super.setSelectionBeforeAction(newObjects);
    }

    /**
     * @see com.t4l.action.Action#setSelectionAfterAction
     *      (com.t4l.tree.DocumentNode[])
     */

    @Override
    public void setSelectionAfterAction(DocumentNode[] newObjects) {
        // Every child gets the same array this action keeps.
        for (int i = 0; i < actions.length; ++i)
            actions[i].setSelectionAfterAction(newObjects);

        super.setSelectionAfterAction(newObjects);
    }

    /**
     * Return all actions contained in this combined action.
     * @return the actions all actions contained in this CombinedAction.
     */
    public Action [] getActions()
    {
    	// This is the internal array itself, so changes to its entries reach this action.
    	return actions;
    }
    
    public CombinedAction(InitiatingActionContext context, Action [] actions)
	    throws LockedException {
        // The changed objects are collected from the children through the initiating context
        // before the superclass constructor runs.
        this(context, CombinedAction.combineObjects(context,actions), actions);
    }

    private static DocumentEditor combineEditors(Action [] actions)
    {
    	// This needs at least one action, and the editors are compared by identity.
    	DocumentEditor editor = actions[0].currentContext.getDocumentEditor();
    	for (int i = 1; i < actions.length; ++i)
    		if (actions[i].currentContext.getDocumentEditor() != editor)
    			throw new IllegalArgumentException(
    				"Two actions cannot be combined if they map to different documents.");
    	return editor;
    }
    
    private static DocumentNode[] combineObjects(ActionContext context, Action[] actions) {
        // This is the union of the children's changed objects. Duplicates are dropped by equals,
        // and the first occurrence keeps its place.
        Vector result = new Vector();

        for (int i = 0; i < actions.length; ++i) {
            DocumentNode[] changed = actions[i].getChangedObjects(context, false);
            for (int j = 0; j < changed.length; ++j) {
                if (!result.contains(changed[j]))
                    result.add(changed[j]);
            }
        }
        return DocumentNodeUtils.toDocumentNodeArray(result);
    }
        
    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
	// A lock asked for by several children appears once, by equals and hashCode.
	Set<Lock> locks = Sets.newHashSet();
	for (Action action : actions) {
	    locks.addAll(action.getRequiredLocks(context));
	}
	return locks;
    }
    
    /**
     * Creates a combined action changing the given objects.
     */
    public CombinedAction(InitiatingActionContext context, DocumentNode[] objects, Action[] actions)
	    throws LockedException {
        super(context, objects);
        // The caller's array is stored as given; getActions returns this same array.
        this.actions = actions;
    }

    /**
     * Finds out whether the combined action contains an action of the given class name.
     * @param actionClassName the name of a class of action.
     * @return if the action contains an action of the class passed
     */
    public boolean containsAction(String actionClassName) {
    	// The match is a case-insensitive substring test, so "removeaction" also matches
    	// "com.t4l.action.RemoveAction$IgnoreLocked".
    	actionClassName = actionClassName.toLowerCase();
        for (int i = 0; i < actions.length; ++i)
            // indexOf used instead of equals because we may need full package
            // names on one
            // side, but not on the other.
            // This also doesn't depend on package naming conventions.
            if (actions[i].getClass().getName().toLowerCase().
            	indexOf(actionClassName) != -1)
                return true;
        return false;
    }
        
    /**
     * Calls doAction on each of the child actions that has not finished yet.
     */
    @Override
    protected void doWork(ActionContext context, TaskDescription taskDescription)
	    throws Exception {
	// With RECALCULATE_IF_UNDEFINED, a null or empty selection after action counts as undefined.
	boolean recalculatePostActionSelection = false;
	if (postActionSelection.equals(PostActionSelection.RECALCULATE_ALWAYS))
	    recalculatePostActionSelection = true;
	else if (postActionSelection.equals(PostActionSelection.RECALCULATE_IF_UNDEFINED))
	    recalculatePostActionSelection = 
		    selectionAfterActionIDs == null || selectionAfterActionIDs.length == 0;
	List<DocumentNode> selectionAfterAction = new ArrayList<DocumentNode>();
	// This is rebuilt on every run. If a child throws, the entries after it stay null rather than
	// FALSE.
	passed = new Boolean[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            passed[i] = Boolean.FALSE;
	    boolean success = false;
	    try {
	        // A FINISHED child is not run again, but its selection is still collected below. A
	        // WORKING child means a broken state and aborts the run.
	        if (!ActionState.STATE_FINISHED.equals(actions[i].getState())) {
	            if (ActionState.STATE_UNDONE.equals(actions[i].getState()))
	                actions[i].doAction(context, taskDescription);
	            else if (ActionState.STATE_WAITING.equals(actions[i].getState()))
	                actions[i].doAction(context, taskDescription);
                    else if (ActionState.STATE_WORKING.equals(actions[i].getState()))
	                throw new RuntimeException(); // should never happen
	        }
		if (recalculatePostActionSelection) {
		    selectionAfterAction.addAll(Arrays.asList(actions[i].getSelectionAfterAction(context)));
		}
		success = true;
		// TRUE is set only after the child ran or was skipped without throwing.
		passed[i] = Boolean.TRUE;
            } finally {
		// The failing child's index and class go to stderr, and the exception still propagates.
		if (!success) {
	    	    System.err.println("i = " + i 
	    		    + "\nactions[i].getClass().getName() = " +
	    		    actions[i].getClass().getName());
		}
            }
        }
	if (recalculatePostActionSelection) {
	    // This calls super so the collected selection is not pushed back into every child by the
	    // override above.
	    super.setSelectionAfterAction(
		    DocumentNodeUtils.toDocumentNodeArray(selectionAfterAction));
	}
    }

    /**
     * For each of the child actions (in reverse order), the
     * undoAction(ActionContext context) method is called unless the action is 
     * currently not marked as having been completed.
     */
    @Override
    protected void undoWork(ActionContext context, TaskDescription taskDescription)
	    throws Exception {
        // Children are undone in the reverse of the doWork order.
        for (int i = actions.length - 1; i >= 0; --i) {
            if (ActionState.STATE_FINISHED.equals(actions[i].getState()))
                actions[i].undoAction(context, taskDescription);
            else if (ActionState.STATE_UNDONE.equals(actions[i].getState()))
                continue; // action already undone - skip it
            else if (ActionState.STATE_WORKING.equals(actions[i].getState())) {
		// A WORKING child is tolerated only if the last doWork recorded it as not passed. After
		// deserialization, passed is null and this throws.
		if (passed != null && Boolean.FALSE.equals(passed[i]))
		    continue; // It was never passed anyway, so undone in a sense!
		throw new RuntimeException(); // should never happen - internal
					      // error
	    }
            else if (ActionState.STATE_WAITING.equals(actions[i].getState())) 
		throw new RuntimeException(); // should never happen
        }
    }

    /**
     * This action is never concatenated to an earlier action.
     */
    @Override
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
	return false;
    }

    /**
     * Returns true if any of the child actions return true for isVisual. 
     */
    @Override
    public boolean isVisual(ActionContext context) {
        for (int i = 0; i < actions.length; ++i)
            if (actions[i].isVisual(context))
                return true;
        return false;
    }

    /**
     * Specifies whether the selections after action of the subactions are collected and
     * used as the selection after action of the CombinedAction once they are done.
     * @param postActionSelection how the subaction selections are treated
     */
    public void setUseSubActionPostSelections(PostActionSelection postActionSelection) {
	this.postActionSelection = postActionSelection;
    }
       
    /**
     * @return true  if any of its constituent actions' shouldRunInsideAWT return true. Returns false
     <br/> otherwise
     */
    @Override
    public boolean shouldRunInsideAWT(ActionContext context) {
        for (Action action : actions)
            if (action.shouldRunInsideAWT(context))
                return true;
        return false;
    }

}
