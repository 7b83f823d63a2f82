/*
 * Lets an action take a node out of the document and later put it back where it was. remove looks
 * the node up by ID in the context's document and records its parent's ID and its index there.
 * reinsert must come after remove, because only remove sets parentID and index; it finds that
 * parent again by ID and inserts the node at the recorded index.
 */
package com.t4l.action;

import com.t4l.tree.DocumentNode;

import java.io.Serializable;

/**
 * A child node that can be removed from its parent and put back at the index it had.
 */
public class ChildData implements Serializable {
	private static final long serialVersionUID = 1L;

	private DocumentNode node;
	private long parentID;
	private int index;

	public ChildData(DocumentNode node) {
		this.node = node;
	}

	/** Removes the node from its parent, noting the index it had. */
	public void remove(Action.ActionContext context) {
		// Looking the node up by ID means remove acts on the instance the document holds now,
		// which may not be the one given to the constructor.
		DocumentNode n = context.getDocument().getObjectByID(node.getID());
		if (n == null)
			throw new Action.MissingObjectException(node.getID());
		DocumentNode parent = n.getParent();
		node = n;
		parentID = parent.getID();
		// The index is read before the removal, so reinsert puts the node back in the same slot.
		index = parent.indexOf(n);
		parent.remove(index);
	}

	/** Puts the node back at its index in its parent. */
	public DocumentNode reinsert(Action.ActionContext context) {
		DocumentNode parent = context.getDocument().getObjectByID(parentID);
		if (parent == null)
			throw new Action.MissingObjectException(parentID);
		parent.insert(node, index);
		return node;
	}
}
