/*
 * List model that keeps its elements sorted as they are inserted, by scanning from the end. Each
 * insert fires one interval-added event, so views see single-row additions. Reads go through
 * getSize, getElementAt and a snapshot copy.
 */
package com.t4l.swing;

import com.t4l.swing.library.ResourceObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator. Change it on the event dispatch
 * thread only.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SortedListModel extends AbstractListModel<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Library items by weight (lower first), folders before other items, then by name ignoring
	 * case; other objects by their text.
	 */
	public static final Comparator DEFAULT_COMPARATOR = new Comparator() {
		// String.valueOf turns a null name or element into the text null, so nulls sort as that
		// word rather than failing.
		public int compare(Object a, Object b) {
			if (a instanceof ResourceObject && b instanceof ResourceObject) {
				ResourceObject r1 = (ResourceObject) a, r2 = (ResourceObject) b;
				if (r1.getWeight() != r2.getWeight())
					return r1.getWeight() < r2.getWeight() ? -1 : 1;
				if (r1.isResourceContainer() != r2.isResourceContainer())
					return r1.isResourceContainer() ? -1 : 1;
				return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(r1.getName()), String.valueOf(r2.getName()));
			}
			return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a), String.valueOf(b));
		}
	};

	private final List<Object> items = new ArrayList<Object>();
	private final Comparator comparator;

	/** @param comparator the order, or null for {@link #DEFAULT_COMPARATOR}. */
	public SortedListModel(Comparator comparator) {
		this.comparator = comparator == null ? DEFAULT_COMPARATOR : comparator;
	}

	/** Inserts an element at its place (after equal ones). */
	public void add(Object o) {
		int i = items.size();
		// Walking back past only strictly greater elements keeps equal ones in insertion order.
		// Appending in sorted order costs one comparison each, while an insert is linear in the
		// worst case.
		while (i > 0 && comparator.compare(items.get(i - 1), o) > 0)
			i--;
		items.add(i, o);
		fireIntervalAdded(this, i, i);
	}

	public List<Object> toList() {
		// A copy, so later inserts don't show through the returned list.
		return Collections.unmodifiableList(new ArrayList<Object>(items));
	}

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}
}
