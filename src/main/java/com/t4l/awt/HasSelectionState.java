/*
 * Lets an inner selection be saved as a Serializable and restored, and lets callers ask whether a
 * selection exists or select everything.
 */
package com.t4l.awt;

import java.io.Serializable;

/**
 * An object with a selection inside it (for example the selected text of a text box) that
 * changes made to the object apply to.
 */
public interface HasSelectionState {
	/** A copy of the inner selection that {@link #setSelectionState(Serializable)} takes back. */
	Serializable getSelectionState();

	void setSelectionState(Serializable state);

	boolean hasSelection();

	void selectAll();
}
