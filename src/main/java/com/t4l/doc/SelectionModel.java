/*
 * Keeps the selection as an array that is replaced, never changed in place, under the object's
 * lock. setSelection notifies pre-change listeners, swaps the array, then notifies the other
 * listeners. The lock is not held while listeners run.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The selected nodes of a document editor. The first node is the leading selection. Listeners
 * added with {@link #addPreChangeListener(SelectionListener)} hear of a change before it is
 * made, the others after it.
 */
public class SelectionModel {
	private DocumentNode[] selection = new DocumentNode[0];
	private final List<SelectionListener> preListeners = new CopyOnWriteArrayList<SelectionListener>();
	private final List<SelectionListener> listeners = new CopyOnWriteArrayList<SelectionListener>();

	public synchronized DocumentNode[] getSelection() {
		// A copy, so callers cannot change the selection through it.
		return selection.clone();
	}

	/** The selected nodes that are instances of the given class, in an array of that class. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T[] getSelection(Class<T> c) {
		List<T> list = new ArrayList<T>();
		for (DocumentNode node : selection)
			if (c.isInstance(node))
				list.add(c.cast(node));
		// Array.newInstance makes a real array of class c, so the result can be held as a T[] of
		// that class.
		return list.toArray((T[]) Array.newInstance(c, list.size()));
	}

	/** The first selected node, or null. */
	public synchronized DocumentNode getLeadingSelection() {
		return selection.length == 0 ? null : selection[0];
	}

	public synchronized boolean contains(DocumentNode node) {
		// Matches by identity, not equals.
		for (DocumentNode n : selection)
			if (n == node)
				return true;
		return false;
	}

	public void setSelection(DocumentNode[] newSelection) {
		DocumentNode[] oldSelection;
		synchronized (this) {
			// Arrays.equals compares element by element with equals, so the same nodes in another
			// order still count as a change and notify.
			if (Arrays.equals(selection, newSelection))
				return;
			oldSelection = selection;
		}
		// Copied so later changes to the caller's array do not reach the selection; during
		// pre-change calls, getSelection still returns the old selection.
		newSelection = newSelection.clone();
		for (SelectionListener l : preListeners)
			l.selectionChanged(this, oldSelection, newSelection);
		synchronized (this) {
			selection = newSelection;
		}
		for (SelectionListener l : listeners)
			l.selectionChanged(this, oldSelection, newSelection);
	}

	public void addSelectionListener(SelectionListener l) {
		listeners.add(l);
	}

	/** Adds a listener told of each change before it is made. */
	public void addPreChangeListener(SelectionListener l) {
		preListeners.add(l);
	}
}
