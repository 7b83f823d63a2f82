/*
 * Holds what belongs to a whole node tree rather than to one node. DocumentNode.getDocument
 * creates it lazily on the root. Nodes call structureChanged when children are added or removed,
 * and nodeValueChanged when a value changes. getObjectByID answers from a cache that is rebuilt by
 * a full walk from the root only when a lookup cannot trust it.
 */
package com.t4l.tree;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The document a tree of {@link DocumentNode}s forms: its root, a lock that code takes while it
 * reads or changes the tree from another thread, lookup of nodes by ID, document-wide values
 * (not saved) and listeners that hear every value change of every node.
 */
public class Document {
	private final DocumentNode root;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Entries can go stale, because a node's ID may change or the node may leave the tree, so
	 * every hit is checked before use.
	 */
	private final Map<Long, DocumentNode> idCache = new HashMap<Long, DocumentNode>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();
	/**
	 * False until the first full walk, and false again after each structure change.
	 */
	private boolean idCacheValid = false;

	public Document(DocumentNode root) {
		this.root = root;
	}

	public DocumentNode getRoot() {
		return root;
	}

	/** The lock of this document. */
	public ReentrantLock getDocumentLock() {
		return lock;
	}

	/** The node of this document with the given ID, or null. */
	public DocumentNode getObjectByID(long id) {
		synchronized (idCache) {
			DocumentNode n = idCache.get(id);
			// A hit counts only if the node still has this ID and still hangs under this
			// document's root.
			if (n != null && n.getID() == id && n.getRoot() == root) {
				return n;
			}
			// While the cache is valid, a miss means no node of the tree has that ID.
			if (idCacheValid && n == null) {
				return null;
			}
			// A stale hit, or a miss after a structure change, rebuilds the whole map by walking
			// from the root.
			idCache.clear();
			addToCache(root);
			idCacheValid = true;
			return idCache.get(id);
		}
	}

	private void addToCache(DocumentNode n) {
		idCache.put(n.getID(), n);
		for (DocumentNode child : n.getChildArray()) {
			addToCache(child);
		}
	}

	/** Called when nodes were added to or removed from this document. */
	void structureChanged() {
		synchronized (idCache) {
			idCacheValid = false;
		}
	}

	public Object getValue(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	/** Stores a document-wide value (null removes it); such values are not saved. */
	public void setValue(String key, Object value) {
		synchronized (values) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}
	}

	/** Listens to the value changes of every node of this document. */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}

	void nodeValueChanged(PropertyChangeEvent e) {
		if (listeners.size() == 0) {
			return;
		}
		// The listeners are copied first, so a listener can add or remove listeners while the
		// event is being dispatched.
		PropertyChangeListener[] array = listeners.toArray(new PropertyChangeListener[listeners.size()]);
		for (PropertyChangeListener l : array) {
			l.propertyChange(e);
		}
	}
}
