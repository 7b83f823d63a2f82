/*
 * Implemented by labels that LibraryPanel.mouse can give a popup, built from
 * getContextualMenuItems; no popup is shown when the array is empty.
 */
package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;

/**
 * A label of a library item: it knows its item and the commands of its contextual menu.
 */
public interface LibraryResourceLabel {

	public ResourceObject getLibraryObject();

	/** The items of the contextual menu (none for an empty array). */
	public LocalizedMenuItem[] getContextualMenuItems();
}
