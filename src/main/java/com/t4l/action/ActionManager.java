package com.t4l.action;

import com.t4l.action.Action.InitiatingActionContext;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Performs the actions of one document editor in order on a thread of its own (off the event
 * dispatch thread, holding the document lock), and undoes and redoes them.
 * <P>It also holds locks on parts of the document. Locks are kept with the document, each
 * under an owner (an action manager) and a transaction number; an owner's locks never block
 * its own actions, only those of other owners (for example a second editor of the same
 * document).
 */
public class ActionManager implements ActionHandler {
	private static final String LOCKS_KEY = ActionManager.class.getName() + ".locks";
	private static final String OWNER_KEY = ActionManager.class.getName() + ".owner";

	private static class HeldLock {
		final Object owner;
		final long transactionID;
		final Lock lock;

		HeldLock(Object owner, long transactionID, Lock lock) {
			this.owner = owner;
			this.transactionID = transactionID;
			this.lock = lock;
		}
	}

	/** Work queued on the manager's thread. */
	private interface Task {
		void run() throws Exception;
	}

	private final DocumentEditor editor;
	private final InitiatingActionContext context;
	/** The manager's thread ends when idle for a second, so a closed editor leaves none behind. */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ActionManager");
			t.setDaemon(true);
			return t;
		}
	});
	private final LinkedList<Action> undoStack = new LinkedList<Action>();
	private final LinkedList<Action> redoStack = new LinkedList<Action>();
	private final Set<String> pendingIDs = new HashSet<String>();
	private final Map<String, Throwable> errors = new HashMap<String, Throwable>();
	private int pendingCount = 0;
	private final List<ActionManagerListener> listeners = new CopyOnWriteArrayList<ActionManagerListener>();

	/**
	 * The first manager made for a document is the document's own: locks it holds do not hide
	 * nodes from {@link Action#isolateUnlockedObjects(com.t4l.tree.DocumentNode[])}.
	 */
	public ActionManager(DocumentEditor editor) {
		this.editor = editor;
		executor.allowCoreThreadTimeOut(true);
		context = new InitiatingActionContext(this, null);
		Document document = getDocument();
		synchronized (document) {
			if (document.getValue(OWNER_KEY) == null)
				document.setValue(OWNER_KEY, this);
		}
	}

	public DocumentEditor getDocumentEditor() {
		return editor;
	}

	public Document getDocument() {
		return editor.getRoot().getDocument();
	}

	/** The context actions of this manager are performed in. */
	public InitiatingActionContext getActionContext() {
		return context;
	}

	/** A context that keeps the editor's current selection as the selection before an action. */
	public InitiatingActionContext newActionContext() {
		return new InitiatingActionContext(this, editor.getSelectionModel().getSelection());
	}

	public void addActionListener(ActionManagerListener l) {
		listeners.add(l);
	}

	/**
	 * Normalizes the action, takes the locks it needs and queues it.
	 *
	 * @throws LockedException if another owner holds a lock the action needs (unless the action
	 *         does not abort when locked; then it runs without its locks).
	 */
	public void perform(final Action action) throws LockedException {
		action.normalize(context);
		Collection<? extends Lock> locks = action.getRequiredLocks(context);
		if (!acquireLocks(action.getTransactionID(), locks)) {
			if (action.abortIfLocked())
				throw new LockedException("Another owner holds one of " + locks);
			locks = Collections.<Lock> emptyList();
		}
		final Collection<? extends Lock> heldLocks = locks;
		submit(action.getActionID(), new Task() {
			public void run() throws Exception {
				try {
					synchronized (ActionManager.this) {
						Action last = undoStack.isEmpty() ? null : undoStack.getLast();
						if (last != null && action.getEventKey() != null && action.getEventKey().equals(last.getEventKey())
								&& last.getClass() == action.getClass() && action.concatenateAfter(context, last)) {
							undoStack.removeLast();
							action.selectionBeforeActionIDs = last.selectionBeforeActionIDs;
						}
					}
					execute(action, false, true);
				} finally {
					releaseLocks(action.getTransactionID(), heldLocks);
				}
			}
		});
	}

	/** Queues the undoing of the last action done. */
	public void undo() {
		submit(null, new Task() {
			public void run() throws Exception {
				Action action;
				synchronized (ActionManager.this) {
					if (undoStack.isEmpty())
						return;
					action = undoStack.removeLast();
				}
				runLocked(action, true);
			}
		});
	}

	/** Queues the redoing of the last action undone. */
	public void redo() {
		submit(null, new Task() {
			public void run() throws Exception {
				Action action;
				synchronized (ActionManager.this) {
					if (redoStack.isEmpty())
						return;
					action = redoStack.removeLast();
				}
				runLocked(action, false);
			}
		});
	}

	/** Runs an undo or redo with the action's locks; without them the action goes back. */
	private void runLocked(Action action, boolean undo) throws Exception {
		Collection<? extends Lock> locks = action.getRequiredLocks(context);
		if (!acquireLocks(action.getTransactionID(), locks)) {
			synchronized (this) {
				(undo ? undoStack : redoStack).add(action);
			}
			throw new LockedException("Another owner holds one of " + locks);
		}
		try {
			execute(action, undo, false);
		} finally {
			releaseLocks(action.getTransactionID(), locks);
		}
	}

	/**
	 * Does or undoes the action holding the document lock (on the event dispatch thread if the
	 * action asks for it), moves it to the other stack and tells the editor and listeners.
	 *
	 * @param fresh whether the action is performed for the first time (which ends redoing).
	 */
	private void execute(final Action action, final boolean undo, boolean fresh) throws Exception {
		final TaskDescription task = new TaskDescription();
		final Exception[] failure = new Exception[1];
		Runnable r = new Runnable() {
			public void run() {
				ReentrantLock lock = getDocument().getDocumentLock();
				lock.lock();
				try {
					if (undo)
						action.undoAction(context, task);
					else
						action.doAction(context, task);
				} catch (Exception e) {
					failure[0] = e;
				} finally {
					lock.unlock();
					task.finish();
				}
			}
		};
		if (action.shouldRunInsideAWT(context))
			MiscAWT.invokeAndWait(r);
		else
			r.run();
		if (failure[0] != null)
			throw failure[0];
		synchronized (this) {
			if (undo) {
				redoStack.add(action);
			} else {
				undoStack.add(action);
				if (fresh)
					redoStack.clear();
			}
		}
		final DocumentNode[] selection = undo ? action.getSelectionBeforeAction(context) : action.getSelectionAfterAction(context);
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				List<DocumentNode> list = new ArrayList<DocumentNode>();
				for (DocumentNode node : selection)
					if (node != null)
						list.add(node);
				editor.getSelectionModel().setSelection(list.toArray(new DocumentNode[list.size()]));
				if (!undo)
					for (Runnable hook : action.getActionHooks())
						hook.run();
				ActionManagerEvent e = new ActionManagerEvent(ActionManager.this, action, context);
				for (ActionManagerListener l : listeners)
					l.actionPerformed(e);
			}
		});
	}

	private synchronized void submit(final String actionID, final Task task) {
		pendingCount++;
		if (actionID != null)
			pendingIDs.add(actionID);
		executor.execute(new Runnable() {
			public void run() {
				Throwable error = null;
				try {
					task.run();
				} catch (Throwable t) {
					error = t;
					ErrorManager.println(t);
				}
				synchronized (ActionManager.this) {
					pendingCount--;
					if (actionID != null) {
						pendingIDs.remove(actionID);
						if (error != null)
							errors.put(actionID, error);
					}
					ActionManager.this.notifyAll();
				}
			}
		});
	}

	/** The number of performs, undos and redos queued or running. */
	public synchronized int getPendingActionCount() {
		return pendingCount;
	}

	public synchronized boolean isActionDone(String actionID) throws ActionErrorException {
		if (errors.containsKey(actionID))
			throw new ActionErrorException(actionID, errors.get(actionID));
		return !pendingIDs.contains(actionID);
	}

	public synchronized void waitForAction(String actionID) throws ActionErrorException, InterruptedException {
		while (actionID != null && pendingIDs.contains(actionID))
			wait();
		if (errors.containsKey(actionID))
			throw new ActionErrorException(actionID, errors.get(actionID));
	}

	/**
	 * Takes all the given locks under a transaction number, or none if another owner holds a
	 * conflicting lock.
	 *
	 * @return whether the locks were taken.
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
		List<HeldLock> held = getHeldLocks(getDocument());
		synchronized (held) {
			if (isLockedByOthers(getDocument(), this, locks))
				return false;
			for (Lock lock : locks)
				held.add(new HeldLock(this, transactionID, lock));
			return true;
		}
	}

	/** Gives up locks this manager took under a transaction number. */
	public void releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		List<HeldLock> held = getHeldLocks(getDocument());
		synchronized (held) {
			for (Lock lock : locks) {
				for (Iterator<HeldLock> i = held.iterator(); i.hasNext();) {
					HeldLock h = i.next();
					if (h.owner == this && h.transactionID == transactionID && h.lock.equals(lock)) {
						i.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Whether an owner other than the given one (null: the document's own manager) holds a lock
	 * that conflicts with one of the given locks.
	 */
	static boolean isLockedByOthers(Document document, Object owner, Collection<? extends Lock> locks) {
		if (owner == null)
			owner = document.getValue(OWNER_KEY);
		List<HeldLock> held = getHeldLocks(document);
		synchronized (held) {
			for (HeldLock h : held) {
				if (h.owner == owner)
					continue;
				for (Lock lock : locks)
					if (h.lock.conflictsWith(lock, document))
						return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static List<HeldLock> getHeldLocks(Document document) {
		synchronized (document) {
			List<HeldLock> list = (List<HeldLock>) document.getValue(LOCKS_KEY);
			if (list == null) {
				list = new ArrayList<HeldLock>();
				document.setValue(LOCKS_KEY, list);
			}
			return list;
		}
	}
}
