/*
 * Ties one document's root node to its name, its window, a selection model and an action manager.
 * It also finds the canvas to edit by starting from the selection.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.List;

/**
 * One open document in a window: its root node, name, selection and the action manager that
 * changes it.
 */
public class DocumentEditor {
	private final DocumentNode root;
	private final String name;
	private final ApplicationFrame<?> rootFrame;
	private final SelectionModel selectionModel = new SelectionModel();
	private final ActionManager actionManager;

	/**
	 * @param rootFrame the window showing the document, or null.
	 */
	public DocumentEditor(DocumentNode root, String name, ApplicationFrame<?> rootFrame) {
		this.root = root;
		this.name = name;
		this.rootFrame = rootFrame;
		// The manager is created last, so the root, name, frame and selection model are already
		// set when it is handed this editor.
		actionManager = new ActionManager(this);
	}

	public DocumentNode getRoot() {
		return root;
	}

	public String getName() {
		return name;
	}

	public ApplicationFrame<?> getRootFrame() {
		return rootFrame;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	/**
	 * The canvas being edited: that of the leading selection, else the first canvas of the
	 * document (null if there is none).
	 */
	public VisualCanvas getCanvas() {
		DocumentNode node = selectionModel.getLeadingSelection();
		// A selected node inside a canvas climbs to its enclosing canvas. If none is found, node
		// becomes null and the document's first canvas is used instead.
		if (node != null && !(node instanceof VisualCanvas))
			node = node.getAncestor(VisualCanvas.class);
		if (node != null)
			return (VisualCanvas) node;
		List<VisualCanvas> canvases = root.getDescendants(VisualCanvas.class);
		return canvases.isEmpty() ? null : canvases.get(0);
	}
}
