package com.t4l.collaboration.locking;

import com.t4l.tree.Document;

import java.io.Serializable;

/**
 * A claim on part of a document: while one owner holds it, no other owner may hold a lock that
 * conflicts with it.
 */
public interface Lock extends Serializable {
	/** Whether this lock and the other claim a common part of the given document. */
	boolean conflictsWith(Lock other, Document document);
}
