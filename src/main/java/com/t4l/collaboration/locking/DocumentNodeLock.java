/*
 * Represents locks on document nodes by ID and decides when two locks conflict. Two locks conflict
 * only when they are the same kind on the same node, with one exception: a subtree lock conflicts
 * with any node lock on its own node or on a node beneath it, checked against the given document.
 * The static factories build one lock per node.
 */
package com.t4l.collaboration.locking;

import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A lock on one node of a document, named by its ID: on its values ({@link LockProperties}), on
 * its list of children ({@link LockChildren}), or on its whole subtree, the values and children
 * of it and of every node under it ({@link LockDescendants}).
 */
public abstract class DocumentNodeLock implements Lock {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the ID is stored; conflictsWith looks the nodes up again in whatever document it is
	 * given.
	 */
	protected final long nodeID;

	DocumentNodeLock(DocumentNode node) {
		nodeID = node.getID();
	}

	/** Locks the values of a node. */
	public static class LockProperties extends DocumentNodeLock {
		private static final long serialVersionUID = 1L;

		LockProperties(DocumentNode node) {
			super(node);
		}
	}

	/** Locks the list of children of a node. */
	public static class LockChildren extends DocumentNodeLock {
		private static final long serialVersionUID = 1L;

		LockChildren(DocumentNode node) {
			super(node);
		}
	}

	/** Locks the values and children of a node and of all its descendants. */
	public static class LockDescendants extends DocumentNodeLock {
		private static final long serialVersionUID = 1L;

		LockDescendants(DocumentNode node) {
			super(node);
		}
	}

	public boolean conflictsWith(Lock other, Document document) {
		if (!(other instanceof DocumentNodeLock))
			return false;
		DocumentNodeLock o = (DocumentNodeLock) other;
		// The check runs both ways because either lock may be the subtree lock; for example, a
		// LockDescendants on a parent conflicts with a LockProperties on its child, whichever lock
		// is asked.
		if (this instanceof LockDescendants && covers(nodeID, o.nodeID, document))
			return true;
		if (o instanceof LockDescendants && covers(o.nodeID, nodeID, document))
			return true;
		// Properties and children locks on the same node do not conflict with each other, because
		// their classes differ.
		return getClass() == o.getClass() && nodeID == o.nodeID;
	}

	/** Whether the node with ID b is the node with ID a or lies under it. */
	private static boolean covers(long a, long b, Document document) {
		if (a == b)
			return true;
		DocumentNode na = document.getObjectByID(a);
		DocumentNode nb = document.getObjectByID(b);
		// A node missing from the document counts as not covered, so a lock on a removed node
		// conflicts only through equal IDs.
		return na != null && nb != null && nb.isNodeAncestor(na);
	}

	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((DocumentNodeLock) obj).nodeID == nodeID;
	}

	public int hashCode() {
		return getClass().hashCode() * 31 + (int) (nodeID ^ (nodeID >>> 32));
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + nodeID + "]";
	}

	public static List<LockProperties> lockProperties(DocumentNode... nodes) {
		List<LockProperties> list = new ArrayList<LockProperties>();
		for (DocumentNode node : nodes)
			list.add(new LockProperties(node));
		return list;
	}

	public static List<LockChildren> lockChildren(DocumentNode... nodes) {
		List<LockChildren> list = new ArrayList<LockChildren>();
		for (DocumentNode node : nodes)
			list.add(new LockChildren(node));
		return list;
	}

	public static List<LockDescendants> lockDescendants(DocumentNode... nodes) {
		List<LockDescendants> list = new ArrayList<LockDescendants>();
		for (DocumentNode node : nodes)
			list.add(new LockDescendants(node));
		return list;
	}
}
