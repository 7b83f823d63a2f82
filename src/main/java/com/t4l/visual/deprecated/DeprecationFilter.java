package com.t4l.visual.deprecated;

import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;

/**
 * Mends what older versions of the applications wrote into documents. Filters registered with
 * {@link com.t4l.visual.DocumentNodeFactory#addDeprecationFilter(DeprecationFilter)} run on
 * every node of a document as it is read, after the node's children.
 */
public interface DeprecationFilter {

	/**
	 * Checks and mends a node that was just read.
	 *
	 * @param creator the name of the application that wrote the document, or null
	 * @param creatorVersion the version of that application, or null
	 * @param warning where to report what the user should know; may be null
	 */
	public void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warning);
}
