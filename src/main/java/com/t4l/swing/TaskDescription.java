/*
 * Progress record shared between threads. Workers update the title, note, progress and flags under
 * the object's lock, then fire change events after releasing it, so listeners run without that
 * lock held. Cancellation is either set directly or inherited from bound Cancellables, which a
 * sub-task uses to follow its parent. Sub-tasks forward their warnings to the parent and report
 * each change to it, and the parent tracks the sub-task that changed most recently as the active
 * one. Warnings are guarded by their own list's lock rather than by the object's lock.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The description of a running task, shared by the thread doing the work and the user interface
 * showing it (see {@link FeedbackPanel}): a title, a note about the current step, a progress
 * value between a minimum and a maximum (or an indeterminate progress), whether the task has
 * finished or been cancelled, sub-tasks for the steps of the task and the warnings collected
 * while it ran.
 * <p>
 * The worker calls {@link #checkCancellation()} between steps, which throws a
 * {@link UserCancelledException} once the user cancelled the task, and {@link #finish()} when it
 * is done. All methods may be called from any thread; listeners are told about every change on
 * the thread that made it.
 */
public class TaskDescription implements Cancellable, WarningContainer {

	private String title, note;
	private int minimum, maximum, value;
	private boolean indeterminate;
	private boolean finished, cancelled;

	/**
	 * Copy-on-write lists let isCancelled and fireStateChanged iterate without locking while other
	 * threads bind Cancellables or add listeners.
	 */
	private final List<Cancellable> boundCancellables = new CopyOnWriteArrayList<Cancellable>();
	private final List<SubTaskDescription> subTasks = new ArrayList<SubTaskDescription>();
	private SubTaskDescription activeSubTask;
	private final List<Warning> warnings = new ArrayList<Warning>();
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	/** Creates a task with an indeterminate progress from 0 to 100 and no title or note. */
	public TaskDescription() {
		this(0, 100, null, null);
		// Set after the delegating constructor, because that one leaves progress determinate.
		indeterminate = true;
	}

	/**
	 * Creates a task whose progress starts at its minimum.
	 *
	 * @param min the smallest progress value.
	 * @param max the progress value of a finished task.
	 * @param note the description of the current step, or <code>null</code>.
	 * @param title the name of the task, or <code>null</code>.
	 */
	public TaskDescription(int min, int max, String note, String title) {
		this.minimum = min;
		this.maximum = max;
		this.value = min;
		this.note = note;
		this.title = title;
	}

	/** @return the name of this task, or <code>null</code>. */
	public synchronized String getTitle() {
		return title;
	}

	/** @param title the new name of this task. */
	public void setTitle(String title) {
		synchronized (this) {
			this.title = title;
		}
		fireStateChanged();
	}

	/** @return the description of the current step, or <code>null</code>. */
	public synchronized String getNote() {
		return note;
	}

	/** @param note the description of the current step. */
	public void setNote(String note) {
		synchronized (this) {
			this.note = note;
		}
		fireStateChanged();
	}

	/** @return the smallest progress value. */
	public synchronized int getMinimum() {
		return minimum;
	}

	/** @return the progress value of a finished task. */
	public synchronized int getMaximum() {
		return maximum;
	}

	/** @param max the progress value of a finished task. */
	public void setMaximum(int max) {
		synchronized (this) {
			maximum = max;
		}
		fireStateChanged();
	}

	/** @return the current progress value. */
	public synchronized int getProgress() {
		return value;
	}

	/**
	 * Sets the progress and makes it determinate.
	 *
	 * @param value the current progress, from the minimum to the maximum.
	 */
	public void setProgress(int value) {
		synchronized (this) {
			this.value = value;
			// Every progress call switches off indeterminate mode, so a worker needs no separate
			// setIndeterminate(false).
			indeterminate = false;
		}
		fireStateChanged();
	}

	/**
	 * Sets the progress and its maximum, and makes it determinate: for example
	 * <code>setProgress(3, 10)</code> after three of ten steps.
	 *
	 * @param value the current progress.
	 * @param max the progress value of a finished task.
	 */
	public void setProgress(int value, int max) {
		synchronized (this) {
			this.value = value;
			this.maximum = max;
			indeterminate = false;
		}
		fireStateChanged();
	}

	/** @return whether the progress of this task is unknown. */
	public synchronized boolean isIndeterminate() {
		return indeterminate;
	}

	/** @param b whether the progress of this task is unknown. */
	public void setIndeterminate(boolean b) {
		synchronized (this) {
			indeterminate = b;
		}
		fireStateChanged();
	}

	/** Marks this task as done. A cancelled task stays cancelled. */
	public void finish() {
		synchronized (this) {
			if (finished)
				return;
			finished = true;
			// Jumps the progress to the maximum, so a finished task shows full however far the
			// worker reported. A second finish returns early without another event.
			value = maximum;
		}
		fireStateChanged();
	}

	/**
	 * @return whether this task ended, by {@link #finish()} or by being cancelled; a worker
	 * should stop working on a finished task.
	 */
	public boolean isFinished() {
		synchronized (this) {
			if (finished)
				return true;
		}
		// isCancelled is called after the lock is released, so bound objects' isCancelled runs
		// without this lock held.
		return isCancelled();
	}

	/** Asks the task to stop: the worker's next {@link #checkCancellation()} throws. */
	public void cancel() {
		synchronized (this) {
			if (cancelled)
				return;
			// Only the first cancel fires an event; finished stays false, and isFinished reports
			// the cancellation through isCancelled.
			cancelled = true;
		}
		fireStateChanged();
	}

	/**
	 * @return whether this task was cancelled, either directly or through a
	 * <code>Cancellable</code> it is bound to.
	 */
	public boolean isCancelled() {
		synchronized (this) {
			if (cancelled)
				return true;
		}
		// This follows a chain: a sub-task of a sub-task asks its parent, which asks its own
		// parent, so cancelling the top task cancels every level.
		for (Cancellable c : boundCancellables) {
			if (c.isCancelled())
				return true;
		}
		return false;
	}

	/**
	 * Ends the work of a cancelled task.
	 *
	 * @throws UserCancelledException if this task was cancelled.
	 */
	public void checkCancellation() {
		if (isCancelled())
			throw new UserCancelledException();
	}

	/**
	 * Makes this task cancelled whenever another one is, so work described by this task stops
	 * when the work it is part of is cancelled.
	 *
	 * @param cancellable the task to follow.
	 */
	public void bind(Cancellable cancellable) {
		// Null and self are ignored; self would make isCancelled call itself without end.
		// Duplicates are kept and are simply checked twice.
		if (cancellable == null || cancellable == this)
			return;
		boundCancellables.add(cancellable);
	}

	/** @return a new sub-task, placed after the existing ones. */
	public SubTaskDescription createSubTask() {
		// Integer.MAX_VALUE is clamped to the list size, so the sub-task is appended.
		return createSubTask(Integer.MAX_VALUE);
	}

	/**
	 * Creates a sub-task: a step of this task with its own note and progress. While a sub-task
	 * changes it is the one shown beside this task; cancelling this task cancels its sub-tasks,
	 * and warnings added to a sub-task belong to this task.
	 *
	 * @param index where the sub-task goes among the existing sub-tasks (0 = first).
	 * @return the new sub-task.
	 */
	public SubTaskDescription createSubTask(int index) {
		SubTaskDescription subTask = new SubTaskDescription(this);
		synchronized (this) {
			// Out-of-range indexes are clamped: -5 becomes 0, and 7 with three sub-tasks becomes
			// 3.
			index = Math.max(0, Math.min(index, subTasks.size()));
			subTasks.add(index, subTask);
		}
		fireStateChanged();
		return subTask;
	}

	/**
	 * @return the unfinished sub-task that changed last; if none changed since the last one
	 * finished, the first unfinished sub-task in order; <code>null</code> if all finished.
	 */
	public synchronized SubTaskDescription getActiveSubTask() {
		// A sub-task that changed and isn't finished wins over order; otherwise the first
		// unfinished one is returned. With sub-tasks A, B and C, where A finished and none changed
		// since, B is returned.
		if (activeSubTask != null)
			return activeSubTask;
		for (SubTaskDescription subTask : subTasks) {
			if (!subTask.isFinished())
				return subTask;
		}
		return null;
	}

	/** Called when a sub-task changed. */
	void subTaskChanged(SubTaskDescription subTask) {
		synchronized (this) {
			// A sub-task's isFinished is also true once it is cancelled, directly or through its
			// parent. Finishing the active sub-task clears it, so getActiveSubTask falls back to
			// order; a finishing sub-task that isn't active leaves the active one alone.
			if (subTask.isFinished()) {
				if (activeSubTask == subTask)
					activeSubTask = null;
			} else {
				activeSubTask = subTask;
			}
		}
		fireStateChanged();
	}

	public void addWarning(Warning warning) {
		if (warning == null)
			throw new NullPointerException();
		// Warnings use their own lock, so adding one never waits on the progress fields.
		synchronized (warnings) {
			warnings.add(warning);
		}
		fireStateChanged();
	}

	/** @return the warnings collected so far, in the order they were added. */
	public Warning[] getWarnings() {
		synchronized (warnings) {
			return warnings.toArray(new Warning[warnings.size()]);
		}
	}

	public int getNumWarnings() {
		synchronized (warnings) {
			return warnings.size();
		}
	}

	public Warning getWarning(int index) {
		synchronized (warnings) {
			return warnings.get(index);
		}
	}

	/** @return how many warnings share the collective text of the given warning. */
	public int getWarningCount(Warning collectiveType) {
		int count = 0;
		synchronized (warnings) {
			for (Warning w : warnings) {
				// Compares collective texts, with null matching only null. The given warning
				// counts itself only if it is in the list.
				if (w.getCollectiveText() == null ? collectiveType.getCollectiveText() == null
						: w.getCollectiveText().equals(collectiveType.getCollectiveText()))
					count++;
			}
		}
		return count;
	}

	/** @param l a listener told about every change of this task (on the changing thread). */
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/** @param l a listener added by {@link #addChangeListener(ChangeListener)}. */
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners that this task changed. */
	protected void fireStateChanged() {
		if (listeners.isEmpty())
			return;
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			try {
				l.stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public synchronized String toString() {
		return "TaskDescription[ title=\"" + title + "\", note=\"" + note + "\", progress=" + value + " of ["
				+ minimum + ", " + maximum + "]" + (indeterminate ? " indeterminate" : "")
				+ (finished ? " finished" : "") + (cancelled ? " cancelled" : "") + " ]";
	}

	/**
	 * A step of a {@link TaskDescription}, made by {@link TaskDescription#createSubTask(int)}.
	 * It is cancelled with its parent, its warnings go to its parent and its changes are shown
	 * with its parent.
	 */
	public static class SubTaskDescription extends TaskDescription {

		private final TaskDescription parent;

		/**
		 * Built indeterminate through the no-argument constructor, then bound so the parent's
		 * cancellation reaches it.
		 */
		SubTaskDescription(TaskDescription parent) {
			super();
			this.parent = parent;
			bind(parent);
		}

		/**
		 * Warnings live only in the top task: each level forwards to its parent, and a sub-task's
		 * own list stays empty.
		 */
		@Override
		public void addWarning(Warning warning) {
			parent.addWarning(warning);
		}

		@Override
		public Warning[] getWarnings() {
			return parent.getWarnings();
		}

		@Override
		public int getNumWarnings() {
			return parent.getNumWarnings();
		}

		@Override
		public Warning getWarning(int index) {
			return parent.getWarning(index);
		}

		@Override
		public int getWarningCount(Warning collectiveType) {
			return parent.getWarningCount(collectiveType);
		}

		@Override
		protected void fireStateChanged() {
			super.fireStateChanged();
			// After its own listeners run, the parent is told, so its active sub-task updates and
			// its listeners fire too. A nested sub-task's change passes in this way all the way up
			// to the top task.
			if (parent != null)
				parent.subTaskChanged(this);
		}
	}
}
