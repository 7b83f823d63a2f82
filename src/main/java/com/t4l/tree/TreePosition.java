/*
 * Checks on construction that a non-null parent owns the sibling, then turns the position into a
 * child index only when getIndex is called, so the index reflects the parent's children at that
 * time. Equality and hashing compare both nodes by identity, never by their own equals.
 */
package com.t4l.tree;

/**
 * A place in a tree where nodes can go: under a parent, before a sibling (a child of that
 * parent), or at the end of the parent's children when the sibling is null.
 */
public class TreePosition {
	public final DocumentNode parent;
	public final DocumentNode sibling;

	public TreePosition(DocumentNode parent, DocumentNode sibling) {
		if (parent == null) {
			throw new NullPointerException();
		}
		// The check uses identity, so the sibling must already belong to this exact parent object
		// when the position is made.
		if (sibling != null && sibling.getParent() != parent) {
			throw new IllegalArgumentException("The sibling is not a child of the parent.");
		}
		this.parent = parent;
		this.sibling = sibling;
	}

	/** The index in the parent's children that this position stands for. */
	public int getIndex() {
		if (sibling == null) {
			return parent.getChildCount();
		}
		// If the sibling has left the parent since, indexOf gives -1 and the position falls back
		// to the end, as for a null sibling.
		int i = parent.indexOf(sibling);
		return i == -1 ? parent.getChildCount() : i;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TreePosition)) {
			return false;
		}
		TreePosition other = (TreePosition) obj;
		return other.parent == parent && other.sibling == sibling;
	}

	public int hashCode() {
		return System.identityHashCode(parent) * 31 + System.identityHashCode(sibling);
	}

	public String toString() {
		return "TreePosition[parent=" + parent + ", sibling=" + sibling + "]";
	}
}
