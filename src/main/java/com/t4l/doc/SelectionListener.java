/*
 * Callback that SelectionModel calls with the selection before and after a change, either before
 * the change is made or after it.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;

import java.util.EventListener;

/**
 * Hears changes of a {@link SelectionModel}.
 */
public interface SelectionListener extends EventListener {
	void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection);
}
