/*
 * Declares the contract for one entry in a library tree. Each entry knows its parent, its
 * directory and whether it is a container, and a container can list or search its children.
 * Listing and searching can either return an array or push results into a sorted list model, and
 * both take a Cancellable so a caller can abandon slow work. Containers also supply the comparator
 * for their children, and every entry reports a weight and the label that displays it.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * An item of the library: a folder (a resource container) or a resource that can be added to the
 * document. A library panel shows each one as its {@link ResourceLabel}.
 */
public interface ResourceObject {

	/** The thing this item stands for (a file, a location ...), or null. */
	public Object getObject();

	/**
	 * The text of the item; this contract sets no rule on uniqueness or emptiness.
	 */
	public String getName();

	/** The folder this item was listed in, or null for a folder of the library's home. */
	public ResourceObject getParentObject();

	/** Whether this item is a folder that lists children. */
	public boolean isResourceContainer();

	/** The library directory this item belongs to, or null. */
	public LibraryPanel.Directory getDirectory();

	/**
	 * Lists the children. When a list model is given they are added to it on the event dispatch
	 * thread (maybe after this returns, and then null may be returned).
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable);

	/** The number of children known without listing them (0 if unknown). */
	public int getChildCount();

	/** Finds the children (and, if recursive, descendants) that match a query, like listChildren. */
	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable);

	/** The order the children are shown in. */
	@SuppressWarnings("rawtypes")
	public Comparator getSortOrderForChildren();

	/** Lower weights are shown first. */
	public int getWeight();

	/** The label that shows this item. */
	public ResourceLabel getResourceLabel();

	/** Whether the thing this item stands for is gone. */
	public boolean isMissing();
}
