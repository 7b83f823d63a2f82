/*
 * Plans adding new nodes at a place of the visual track, with nothing moved. At construction the
 * plan first moves audio starting at the insertion time later by the planned length of the new
 * nodes. It then places audio inside scenes again relative to each scene's planned start,
 * overriding the first move for that audio.
 */
package com.t4l.visual.animation;

import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvasGroup;

/**
 * A plan that adds new canvases or scenes at a place of the visual track. The audio from that
 * time on moves later by the length added, except audio inside scenes, which keeps its place in
 * its scene.
 */
public class AddNodesPlan extends Plan {
	private static final long serialVersionUID = 1L;

	private final DocumentNode[] selectionAfterAction;

	/**
	 * @param selectionAfterAction the nodes to select once they are added, or null for the added
	 *        nodes.
	 */
	public AddNodesPlan(DocumentNode[] nodes, TreePosition position, DocumentNode[] selectionAfterAction) {
		// An empty moved list makes the plan add only.
		setInsertion(new DocumentNode[0], nodes, position);
		this.selectionAfterAction = selectionAfterAction == null ? nodes : selectionAfterAction;
		Document document = position.parent.getDocument();
		double added = 0;
		for (DocumentNode node : nodes)
			added += getDuration(node);
		displaceAudio(document, getStartTime(position.parent, position.getIndex()), added);
		displaceAudioRelativeToScenes(document);
	}

	/** The time (seconds) at which the child of a canvas group at an index starts. */
	private static double getStartTime(DocumentNode parent, int index) {
		// Adds the document durations of the earlier siblings, then recurses while the parent sits
		// in a canvas group. Example: index 2 of a scene that is the root's second child, with a 5
		// s first root child and 2 s and 3 s first scene children, starts at 10 s.
		double t = 0;
		for (int i = 0; i < index; i++)
			t += getActualDuration(parent.getChildAt(i));
		DocumentNode grandparent = parent.getParent();
		if (grandparent instanceof VisualCanvasGroup)
			t += getStartTime(grandparent, grandparent.indexOf(parent));
		return t;
	}

	public DocumentNode[] getSelectionAfterAction() {
		return selectionAfterAction;
	}
}
