/*
 * Builds a plan that moves canvases or scenes. It first reduces the selection to its top-level
 * nodes and rejects a move into one of them. It then records those nodes as inserted at the
 * target, with nothing removed, and lets the base class shift audio relative to the scenes.
 */
package com.t4l.visual.animation;

import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;

/**
 * A plan that moves canvases or scenes to another place of the visual track. Audio lying wholly
 * inside a scene moves with the scene; other audio stays where it is.
 */
public class ReorderVisualElementsPlan extends Plan {
	private static final long serialVersionUID = 1L;

	/**
	 * @param selection the nodes to move (a node under another listed node moves with it).
	 */
	public ReorderVisualElementsPlan(DocumentNode[] selection, TreePosition newPosition) {
		// Drops nodes lying under another selected node, so each subtree is listed once and moves
		// with its root.
		DocumentNode[] moved = DocumentNodeUtils.filterRootObjects(selection);
		// Fails before any state is recorded if the target parent lies within a moved node.
		for (DocumentNode node : moved)
			if (newPosition.parent.isNodeAncestor(node))
				throw new IllegalArgumentException("A node cannot be moved into itself.");
		// The empty array means the plan removes nothing.
		setInsertion(moved, new DocumentNode[0], newPosition);
		// Runs after setInsertion, so it works on the insertion just recorded.
		displaceAudioRelativeToScenes(newPosition.parent.getDocument());
	}

	/** The length (seconds) of the moved nodes together. */
	public double getDurationOfDisplacedVisualNodes(Document document) {
		// Sums getDuration of each inserted node; with no inserted nodes the result is 0.
		double d = 0;
		for (DocumentNode node : getInsertedNodes(document))
			d += getDuration(node);
		return d;
	}
}
