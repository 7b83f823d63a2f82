/*
 * Keeps a list under its own monitor and reports each change three ways. Synchronized listeners
 * are told in fireSynchronized while the lock is held. Unsynchronized change listeners are told in
 * fireUnsynchronized after it is released. An optional EDTMirror queues a copy of each change and
 * replays it on the event dispatch thread. Each mutator changes elements and fires inside one
 * synchronized block, then fires the unsynchronized listeners after leaving it. Readers take the
 * same lock and the iterator walks a snapshot, so callers see a consistent list without holding
 * the lock themselves.
 */
package com.t4l.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A thread-safe <code>List</code> that tells listeners when it changes.
 * <p>
 * Every change is made while holding this list's lock (<code>synchronized(list)</code>).
 * <ul>
 * <li><b>Synchronized listeners</b> ({@link #addSynchronizedChangeListener(ChangeListener)},
 * {@link #addSynchronizedListener(ListDataListener, boolean)}) are told on the thread that made
 * the change, while it still holds the lock, so they see the list exactly as the change left it.</li>
 * <li><b>Unsynchronized listeners</b>
 * ({@link #addUnsynchronizedChangeListener(ChangeListener, boolean)}) are told on the same thread
 * after the lock is released.</li>
 * <li>{@link #getListModelEDTMirror()} is a <code>ListModel</code> that replays the changes on the
 * event dispatch thread, for a <code>JList</code>.</li>
 * </ul>
 * The iterator walks a copy of the list taken when it is created, so iterating while another
 * thread changes the list is safe.
 */
public class ObservableList<T> extends AbstractList<T> {

	/**
	 * Read or changed only while holding this object's lock, which is what keeps the indexes in
	 * each fired event in step with its contents.
	 */
	private final List<T> elements = new ArrayList<T>();

	/**
	 * Guarded by this object's lock and copied to arrays before firing, so a listener may add or
	 * remove listeners while being told without disturbing the loop.
	 */
	private final List<ChangeListener> syncChangeListeners = new ArrayList<ChangeListener>();
	private final List<ListDataListener> syncDataListeners = new ArrayList<ListDataListener>();
	private final List<ChangeListener> unsyncChangeListeners = new ArrayList<ChangeListener>();

	/**
	 * Null until getListModelEDTMirror is first called; from then on, every fired change is also
	 * queued to it.
	 */
	private EDTMirror mirror;

	public ObservableList() {
	}

	// ------------------------------------------------------------------ reading

	@Override
	public synchronized T get(int index) {
		return elements.get(index);
	}

	@Override
	public synchronized int size() {
		return elements.size();
	}

	@Override
	public synchronized boolean contains(Object o) {
		return elements.contains(o);
	}

	@Override
	public synchronized int indexOf(Object o) {
		return elements.indexOf(o);
	}

	@Override
	public synchronized int lastIndexOf(Object o) {
		return elements.lastIndexOf(o);
	}

	@Override
	public synchronized Object[] toArray() {
		return elements.toArray();
	}

	@Override
	public synchronized <E> E[] toArray(E[] a) {
		return elements.toArray(a);
	}

	@Override
	public Iterator<T> iterator() {
		// toArray takes the lock once, so the iterator sees the list as it was at this point and
		// never throws ConcurrentModificationException when other threads change it later.
		final Object[] snapshot = toArray();
		return new Iterator<T>() {
			int next = 0;
			int last = -1;

			public boolean hasNext() {
				return next < snapshot.length;
			}

			@SuppressWarnings("unchecked")
			public T next() {
				if (next >= snapshot.length) {
					throw new NoSuchElementException();
				}
				last = next++;
				return (T) snapshot[last];
			}

			public void remove() {
				if (last < 0) {
					throw new IllegalStateException();
				}
				// Removes the first element equal to the one last returned, from the live list;
				// the snapshot stays as it was. Because last is reset, a second remove without a
				// call to next throws.
				ObservableList.this.remove(snapshot[last]);
				last = -1;
			}
		};
	}

	// ------------------------------------------------------------------ changing

	@Override
	public boolean add(T element) {
		synchronized (this) {
			// The size before adding is the new element's index: adding to a list of 3 fires
			// INTERVAL_ADDED [3,3].
			int index = elements.size();
			elements.add(element);
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index));
		}
		// Runs after the synchronized block ends, so these listeners never run with the lock held.
		fireUnsynchronized();
		return true;
	}

	@Override
	public void add(int index, T element) {
		synchronized (this) {
			elements.add(index, element);
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, index));
		}
		fireUnsynchronized();
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		synchronized (this) {
			// An empty collection fires nothing, which keeps every interval non-empty. Adding 3
			// elements to a list of 2 fires [2,4].
			if (c.isEmpty()) {
				return false;
			}
			int index = elements.size();
			elements.addAll(c);
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index, elements.size() - 1));
		}
		fireUnsynchronized();
		return true;
	}

	@Override
	public T set(int index, T element) {
		T old;
		synchronized (this) {
			old = elements.set(index, element);
			// CONTENTS_CHANGED makes the mirror copy the new value at that index.
			fireSynchronized(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index));
		}
		fireUnsynchronized();
		return old;
	}

	@Override
	public T remove(int index) {
		T old;
		synchronized (this) {
			old = elements.remove(index);
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index));
		}
		fireUnsynchronized();
		return old;
	}

	@Override
	public boolean remove(Object o) {
		synchronized (this) {
			int index = elements.indexOf(o);
			if (index < 0) {
				return false;
			}
			elements.remove(index);
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index));
		}
		fireUnsynchronized();
		return true;
	}

	@Override
	public void clear() {
		synchronized (this) {
			// The size is taken before clearing so the removal interval covers every old index;
			// clearing an empty list fires nothing.
			int size = elements.size();
			if (size == 0) {
				return;
			}
			elements.clear();
			modCount++;
			fireSynchronized(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, size - 1));
		}
		fireUnsynchronized();
	}

	/**
	 * Replaces the whole contents of this list with the given elements, telling listeners once.
	 */
	public void setAll(T[] newElements) {
		synchronized (this) {
			int oldSize = elements.size();
			elements.clear();
			elements.addAll(Arrays.asList(newElements));
			modCount++;
			int newSize = elements.size();
			// All old indexes are reported removed, then all new ones added, in one
			// fireSynchronized call, so the mirror queues both together. With 3 old and 2 new
			// elements, the events are [0,2] removed then [0,1] added. When both are empty,
			// nothing fires.
			List<ListDataEvent> events = new ArrayList<ListDataEvent>(2);
			if (oldSize > 0) {
				events.add(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, oldSize - 1));
			}
			if (newSize > 0) {
				events.add(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, 0, newSize - 1));
			}
			if (events.isEmpty()) {
				return;
			}
			fireSynchronized(events.toArray(new ListDataEvent[events.size()]));
		}
		fireUnsynchronized();
	}

	// ------------------------------------------------------------------ listeners

	/**
	 * Adds a listener told of every change on the changing thread while it holds this list's lock.
	 */
	public synchronized void addSynchronizedChangeListener(ChangeListener l) {
		syncChangeListeners.add(l);
	}

	public synchronized void removeSynchronizedChangeListener(ChangeListener l) {
		syncChangeListeners.remove(l);
	}

	/**
	 * Adds a listener told of every change, with the interval that changed, on the changing thread
	 * while it holds this list's lock.
	 *
	 * @param notifyNow if true and the list is not empty, the listener is told at once that the
	 * current elements were added.
	 */
	public void addSynchronizedListener(ListDataListener l, boolean notifyNow) {
		synchronized (this) {
			syncDataListeners.add(l);
			// Only the new listener is told, and under the lock, so no change can come between its
			// first event and the next real one.
			if (notifyNow && elements.size() > 0) {
				l.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, 0, elements.size() - 1));
			}
		}
	}

	/**
	 * Adds a listener told of every change on the changing thread after it released this list's
	 * lock (so the listener may take other locks, or wait for other threads, safely).
	 *
	 * @param notifyNow if true, the listener is told once at once.
	 */
	public void addUnsynchronizedChangeListener(ChangeListener l, boolean notifyNow) {
		synchronized (this) {
			unsyncChangeListeners.add(l);
		}
		// Called outside the lock, like every other notification to these listeners.
		if (notifyNow) {
			l.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * @return a <code>ListModel</code> holding the same elements as this list, changed only on
	 * the event dispatch thread: each change of this list is replayed there, in order, with the
	 * matching <code>ListDataEvent</code>. The same model is returned each time.
	 */
	public ListModel<T> getListModelEDTMirror() {
		synchronized (this) {
			if (mirror == null) {
				// The mirror is seeded with a copy taken under the same lock that fires changes,
				// so every change queued later applies to exactly this starting state.
				mirror = new EDTMirror(new ArrayList<T>(elements));
			}
			return mirror;
		}
	}

	/** Called while holding the lock. */
	private void fireSynchronized(ListDataEvent... events) {
		// For each change, the mirror queue is filled first, then each data listener is told of
		// each event in turn. Last, each change listener gets one ChangeEvent, even when setAll
		// passes two events.
		if (mirror != null) {
			mirror.enqueue(events, elements);
		}
		for (int a = 0; a < events.length; a++) {
			ListDataEvent e = events[a];
			ListDataListener[] listeners = syncDataListeners.toArray(new ListDataListener[syncDataListeners.size()]);
			for (int b = 0; b < listeners.length; b++) {
				if (e.getType() == ListDataEvent.INTERVAL_ADDED) {
					listeners[b].intervalAdded(e);
				} else if (e.getType() == ListDataEvent.INTERVAL_REMOVED) {
					listeners[b].intervalRemoved(e);
				} else {
					listeners[b].contentsChanged(e);
				}
			}
		}
		ChangeListener[] listeners = syncChangeListeners.toArray(new ChangeListener[syncChangeListeners.size()]);
		for (int b = 0; b < listeners.length; b++) {
			listeners[b].stateChanged(new ChangeEvent(this));
		}
	}

	/** Called after releasing the lock. */
	private void fireUnsynchronized() {
		ChangeListener[] listeners;
		// Listeners are copied under the lock and called outside it, so one added or removed
		// meanwhile does not affect this round.
		synchronized (this) {
			if (unsyncChangeListeners.isEmpty()) {
				return;
			}
			listeners = unsyncChangeListeners.toArray(new ChangeListener[unsyncChangeListeners.size()]);
		}
		for (int b = 0; b < listeners.length; b++) {
			listeners[b].stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * One change to replay on the event dispatch thread: the event and, for added or changed
	 * intervals, the elements now in that interval.
	 */
	private static class Change<T> {
		final int type, index0, index1;
		final List<T> values;

		Change(int type, int index0, int index1, List<T> values) {
			this.type = type;
			this.index0 = index0;
			this.index1 = index1;
			this.values = values;
		}
	}

	/**
	 * The list model copy that follows this list on the event dispatch thread.
	 */
	private class EDTMirror extends AbstractListModel<T> {
		private static final long serialVersionUID = 1L;

		/** Read and changed only on the event dispatch thread. */
		private final List<T> copy;

		/** Changes not replayed yet; guarded by itself. */
		private final LinkedList<Change<T>> pending = new LinkedList<Change<T>>();

		/**
		 * One shared Runnable: enqueue posts it only when the queue was empty, and each run drains
		 * everything queued up to that point.
		 */
		private final Runnable replay = new Runnable() {
			public void run() {
				replayPending();
			}
		};

		EDTMirror(List<T> initial) {
			copy = initial;
		}

		/** Records changes (called while holding the outer list's lock, so in order). */
		void enqueue(ListDataEvent[] events, List<T> source) {
			boolean schedule;
			synchronized (pending) {
				// If the queue already held changes, a posted replay has not emptied it yet and
				// will apply these as well.
				schedule = pending.isEmpty();
				for (int a = 0; a < events.length; a++) {
					ListDataEvent e = events[a];
					List<T> values = null;
					if (e.getType() != ListDataEvent.INTERVAL_REMOVED) {
						// Values are copied now, under the outer lock, because the list may change
						// again before the replay runs. An event [2,4] copies source elements 2 to
						// 4.
						values = new ArrayList<T>(source.subList(e.getIndex0(), e.getIndex1() + 1));
					}
					pending.add(new Change<T>(e.getType(), e.getIndex0(), e.getIndex1(), values));
				}
			}
			if (schedule) {
				SwingUtilities.invokeLater(replay);
			}
		}

		void replayPending() {
			while (true) {
				Change<T> c;
				// Each change is taken under the queue's lock but applied and fired outside it, so
				// a slow listener on the event dispatch thread does not block threads calling
				// enqueue.
				synchronized (pending) {
					if (pending.isEmpty()) {
						return;
					}
					c = pending.removeFirst();
					// consecutive appends become one event
					if (c.type == ListDataEvent.INTERVAL_ADDED) {
						List<T> merged = null;
						int end = c.index1;
						while (!pending.isEmpty()) {
							Change<T> next = pending.getFirst();
							// Adds merge only when each starts right after the previous one ends.
							// [3,3], [4,4] and [5,5] become one [3,5] with three values, while
							// [3,3] followed by [0,0] stays two events.
							if (next.type != ListDataEvent.INTERVAL_ADDED || next.index0 != end + 1) {
								break;
							}
							pending.removeFirst();
							if (merged == null) {
								merged = new ArrayList<T>(c.values);
							}
							merged.addAll(next.values);
							end = next.index1;
						}
						if (merged != null) {
							c = new Change<T>(c.type, c.index0, end, merged);
						}
					}
				}
				if (c.type == ListDataEvent.INTERVAL_ADDED) {
					// copy is changed before listeners are told, so they read the new state
					// through getSize and getElementAt.
					copy.addAll(c.index0, c.values);
					fire(c);
				} else if (c.type == ListDataEvent.INTERVAL_REMOVED) {
					copy.subList(c.index0, c.index1 + 1).clear();
					fire(c);
				} else {
					for (int i = c.index0; i <= c.index1; i++) {
						copy.set(i, c.values.get(i - c.index0));
					}
					fire(c);
				}
			}
		}

		/**
		 * Notifies the listeners in the order they were added, so a JList's own selection has
		 * followed the change before the listeners added after it run.
		 */
		private void fire(Change<T> c) {
			ListDataEvent e = new ListDataEvent(this, c.type, c.index0, c.index1);
			ListDataListener[] l = getListDataListeners(); // newest first
			for (int a = l.length - 1; a >= 0; a--) {
				if (c.type == ListDataEvent.INTERVAL_ADDED) {
					l[a].intervalAdded(e);
				} else if (c.type == ListDataEvent.INTERVAL_REMOVED) {
					l[a].intervalRemoved(e);
				} else {
					l[a].contentsChanged(e);
				}
			}
		}

		/**
		 * Reads copy, so the result is consistent only on the event dispatch thread, the one
		 * thread that changes copy.
		 */
		public int getSize() {
			return copy.size();
		}

		public T getElementAt(int index) {
			return copy.get(index);
		}
	}
}
