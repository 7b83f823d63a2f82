/*
 * Defines an undoable change to a document, together with the small types that support it. It
 * remembers its changed nodes and its before/after selections as node IDs, and resolves them
 * against whatever context it runs in. The action manager calls normalize and getRequiredLocks,
 * then doAction, and later undoAction and doAction again for undo and redo. State moves from
 * waiting to working to finished, and from finished to working to undone; subclasses supply doWork
 * and undoWork. The constructor already refuses an action whose changed nodes are locked by
 * another owner.
 */
package com.t4l.action;

import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An undoable change to a document, performed by an {@link ActionManager}. An action names the
 * nodes it changes and the selection before and after it by node ID, so it finds them again in
 * whatever context it is done, undone or redone.
 */
public abstract class Action implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The states an action goes through. */
	public enum ActionState {
		STATE_WAITING, STATE_WORKING, STATE_FINISHED, STATE_UNDONE
	}

	/** Hands out the numbers of action IDs and lock transactions, unique in this session. */
	public static class ActionIDGenerator {
		private static final AtomicLong counter = new AtomicLong();

		public static long nextLong() {
			// incrementAndGet starts at 1 and never repeats within a run, so every action gets a
			// distinct positive number.
			return counter.incrementAndGet();
		}
	}

	/** Thrown when a node an action names is not in the document it works on. */
	public static class MissingObjectException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MissingObjectException(long id) {
			super("The node " + id + " is not in the document.");
		}
	}

	/** Where actions are performed: an action manager, its document editor and document. */
	public static class ActionContext {
		final ActionManager manager;

		/**
		 * Package-private, so only the action package creates contexts; every accessor goes
		 * through the manager.
		 */
		ActionContext(ActionManager manager) {
			this.manager = manager;
		}

		public ActionManager getActionManager() {
			return manager;
		}

		public DocumentEditor getDocumentEditor() {
			return manager.getDocumentEditor();
		}

		public Document getDocument() {
			return manager.getDocument();
		}
	}

	/**
	 * The context an action is created in. It gives the selection before the action: the one it
	 * was made with, or else the editor's current selection.
	 */
	public static class InitiatingActionContext extends ActionContext {
		private final DocumentNode[] selection;

		InitiatingActionContext(ActionManager manager, DocumentNode[] selection) {
			super(manager);
			this.selection = selection;
		}

		public DocumentNode[] getSelection() {
			// The manager's own context is made with a null selection, so it reads the editor's
			// live selection on each call. A context from newActionContext keeps the snapshot
			// taken when it was made.
			return selection != null ? selection : getDocumentEditor().getSelectionModel().getSelection();
		}
	}

	/**
	 * The same number serves as the action ID (prefixed with "a") and as the transaction under
	 * which the manager holds this action's locks.
	 */
	private final long number = ActionIDGenerator.nextLong();
	private final long[] changedIDs;
	protected long[] selectionBeforeActionIDs;
	/** Null until a selection after the action is set; then the selection before is used. */
	protected long[] selectionAfterActionIDs;
	/**
	 * Transient and final, so an action read back from a stream has a null key and is never
	 * concatenated.
	 */
	private final transient Object eventKey;
	private ActionState state = ActionState.STATE_WAITING;
	/** The context this action was last created, done or undone in. */
	protected transient ActionContext currentContext;
	/**
	 * Created lazily; it is transient, so hooks are not kept when the action is serialized.
	 */
	private transient List<Runnable> hooks;

	/**
	 * @param changedObjects the nodes this action changes (kept in document order).
	 * @param selectionBeforeAction the selection before the action, or null for the context's.
	 * @param eventKey actions performed one after another with the same key (for example while
	 *        a slider is dragged) may be concatenated into one undoable step.
	 * @throws LockedException if another owner holds a lock on one of the changed nodes.
	 */
	protected Action(InitiatingActionContext context, DocumentNode[] changedObjects, DocumentNode[] selectionBeforeAction,
			Object eventKey) throws LockedException {
		currentContext = context;
		// Sorting first means the IDs, and every array later resolved from them, follow document
		// order whatever order the caller passed.
		changedIDs = getIDs(DocumentNodeUtils.sort(changedObjects));
		selectionBeforeActionIDs = getIDs(selectionBeforeAction != null ? selectionBeforeAction : context.getSelection());
		this.eventKey = eventKey;
		// This only checks the locks against other owners. The locks are actually taken later,
		// when the manager performs the action.
		Collection<? extends Lock> locks = DocumentNodeLock.lockProperties(changedObjects);
		// The creating manager is passed as the owner, so its own held locks never block it;
		// subclasses that return false from abortIfLocked skip the check entirely.
		if (abortIfLocked() && ActionManager.isLockedByOthers(context.getDocument(), context.manager, locks))
			throw new LockedException("Another owner holds " + locks);
	}

	private static long[] getIDs(DocumentNode[] nodes) {
		long[] ids = new long[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			ids[i] = nodes[i].getID();
		return ids;
	}

	/** Resolves IDs in the context's document: a missing node throws if required, else it is
	 * left out (skip) or given as null. */
	private static DocumentNode[] resolve(long[] ids, ActionContext context, boolean required, boolean skipMissing) {
		Document document = context.getDocument();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (long id : ids) {
			// A node removed since the action was created, for example by another editor, comes
			// back null here.
			DocumentNode node = document.getObjectByID(id);
			if (node == null && required)
				throw new MissingObjectException(id);
			// Example with ids {3, 8} and node 8 missing: required throws
			// MissingObjectException(8), skipMissing gives [node3], and otherwise the result is
			// [node3, null], which keeps positions aligned with the IDs.
			if (node != null || !skipMissing)
				list.add(node);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	public String getActionID() {
		return "a" + number;
	}

	/** The number under which this action holds its locks. */
	public long getTransactionID() {
		return number;
	}

	public Object getEventKey() {
		return eventKey;
	}

	public ActionState getState() {
		return state;
	}

	/**
	 * @throws MissingObjectException if a changed node is not in the context's document.
	 */
	public DocumentNode[] getChangedObjects(ActionContext context) {
		return getChangedObjects(context, true);
	}

	/**
	 * @param required if true a missing node throws a {@link MissingObjectException}, else it
	 *        is left out.
	 */
	public DocumentNode[] getChangedObjects(ActionContext context, boolean required) {
		// Changed nodes skip missing entries rather than keeping nulls, so callers get only live
		// nodes.
		return resolve(changedIDs, context, required, true);
	}

	/** The selection before this action; nodes not in the document are null. */
	public DocumentNode[] getSelectionBeforeAction(ActionContext context) {
		// Nulls are kept here; the manager filters them out before applying the selection.
		return resolve(selectionBeforeActionIDs, context, false, false);
	}

	/** The selection after this action; nodes not in the document are null. */
	public DocumentNode[] getSelectionAfterAction(ActionContext context) {
		// With no selection after the action set, the selection is left as it was before.
		if (selectionAfterActionIDs == null)
			return getSelectionBeforeAction(context);
		return resolve(selectionAfterActionIDs, context, false, false);
	}

	public void setSelectionBeforeAction(DocumentNode[] newObjects) {
		selectionBeforeActionIDs = getIDs(newObjects);
	}

	public void setSelectionAfterAction(DocumentNode[] newObjects) {
		selectionAfterActionIDs = getIDs(newObjects);
	}

	/** The nodes among the given objects. */
	protected DocumentNode[] getPath(Object[] nodes) {
		// Keeps only the DocumentNode instances among the objects, so other path elements are
		// dropped.
		return DocumentNodeUtils.isolateInstancesOf(nodes, DocumentNode.class);
	}

	/** The given nodes except those whose subtree another owner has locked. */
	protected static DocumentNode[] isolateUnlockedObjects(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : nodes) {
			// Passing a null owner means only locks held by the document's first manager are
			// ignored. A lock on any node in the subtree, from another owner, drops the node.
			if (!ActionManager.isLockedByOthers(node.getDocument(), null, DocumentNodeLock.lockDescendants(node)))
				list.add(node);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The locks this action needs while it works: by default the values of its nodes. */
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		// Missing nodes are skipped instead of throwing, so an undo or redo after a node is
		// deleted still computes its locks.
		return DocumentNodeLock.lockProperties(getChangedObjects(context, false));
	}

	/** Whether this action is refused when its locks are held by another owner. */
	public boolean abortIfLocked() {
		return true;
	}

	/**
	 * Called before this action is done right after an earlier finished action of the same class
	 * and event key. Returning true makes this action stand for both: undoing it must restore the
	 * state from before the earlier action, which is then dropped.
	 */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// The manager calls this only when the earlier action is the last one on the undo stack,
		// has the same class and an equal non-null event key.
		return false;
	}

	/** Whether this action must be done on the event dispatch thread. */
	public boolean shouldRunInsideAWT(ActionContext context) {
		return false;
	}

	/** Whether this action changes what is seen. */
	public boolean isVisual(ActionContext context) {
		return true;
	}

	/**
	 * Checks and completes this action before it is queued.
	 *
	 * @throws MissingObjectException if a changed node is not in the document.
	 */
	public void normalize(ActionContext context) throws LockedException {
		// The default only resolves the changed nodes with required set, so a missing node fails
		// on the caller's thread before anything is queued.
		getChangedObjects(context);
	}

	/** Adds work to run (on the event dispatch thread) each time this action has been done. */
	public void addActionHook(Runnable hook) {
		if (hooks == null)
			hooks = new ArrayList<Runnable>();
		hooks.add(hook);
	}

	List<Runnable> getActionHooks() {
		// With no hooks, a new empty list is returned each time, so adding to that list registers
		// nothing.
		return hooks == null ? new ArrayList<Runnable>() : hooks;
	}

	/** Does (or redoes) this action; it must be waiting or undone. */
	public void doAction(ActionContext context, TaskDescription taskDescription) throws Exception {
		// Redo goes through this method too, which is why the undone state is accepted as well as
		// waiting.
		if (state != ActionState.STATE_WAITING && state != ActionState.STATE_UNDONE)
			throw new IllegalStateException(getActionID() + " cannot be done in state " + state);
		// The context is recorded before the work so subclasses can use currentContext during
		// doWork.
		currentContext = context;
		state = ActionState.STATE_WORKING;
		doWork(context, taskDescription);
		// The finished state is set only after doWork returns normally.
		state = ActionState.STATE_FINISHED;
	}

	/** Undoes this action; it must be finished. */
	public void undoAction(ActionContext context, TaskDescription taskDescription) throws Exception {
		if (state != ActionState.STATE_FINISHED)
			throw new IllegalStateException(getActionID() + " cannot be undone in state " + state);
		// The context is switched to the undoing manager's before the work, mirroring doAction.
		currentContext = context;
		state = ActionState.STATE_WORKING;
		undoWork(context, taskDescription);
		state = ActionState.STATE_UNDONE;
	}

	protected abstract void doWork(ActionContext context, TaskDescription taskDescription) throws Exception;

	protected abstract void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception;

	public String toString() {
		return getClass().getSimpleName() + "[" + getActionID() + ", " + state + "]";
	}
}
