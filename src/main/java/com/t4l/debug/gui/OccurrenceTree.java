/*
 * Each add walks down one path from the root, finding or creating a child for each line and
 * counting it through increment. increment bumps the count and moves the node ahead of siblings
 * with smaller counts. The root and model fields are read back from the JTree, so every insertion,
 * move and label change goes through that model and reaches the view.
 */
package com.t4l.debug.gui;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree that counts how often sequences of lines occur, such as the lines of many stack
 * traces. Each added sequence is a path from the root: sequences that start with the same lines
 * share those nodes, and every node shows how many sequences passed through it. Siblings are kept
 * sorted so the most frequent comes first.
 * <p>
 * For example, adding {"a", "b"}, {"a", "c"} and {"a", "b"} gives the root with the child
 * "a (3)", whose children are "b (2)" and then "c (1)".
 * <p>
 * Like other Swing components this must only be used on the event dispatch thread.
 */
public class OccurrenceTree extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * The data of one node: a line and how many sequences passed through it.
	 */
	public static class Occurrence {
		final String text;
		int count = 0;

		Occurrence(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text + " (" + count + ")";
		}
	}

	private final DefaultMutableTreeNode root;
	private final DefaultTreeModel model;

	public OccurrenceTree() {
		// The root is labelled "All"; its count is the number of sequences added, null and empty
		// ones included.
		super(new DefaultTreeModel(new DefaultMutableTreeNode(new Occurrence("All"))));
		model = (DefaultTreeModel) getModel();
		root = (DefaultMutableTreeNode) model.getRoot();
		setShowsRootHandles(true);
	}

	/**
	 * Adds one sequence of lines. An empty or null sequence only counts at the root.
	 */
	public void add(String[] lines) {
		DefaultMutableTreeNode node = root;
		increment(node);
		if (lines == null)
			return;
		// This is noted so the root is expanded when this call gives it its first children, which
		// shows the top lines without a click.
		boolean rootWasEmpty = root.getChildCount() == 0;
		for (String line : lines) {
			DefaultMutableTreeNode child = null;
			// This is a linear search by text among the children. The same line under different
			// parents makes separate nodes, so counts are per path, not per line.
			for (int i = 0; i < node.getChildCount() && child == null; i++) {
				DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
				if (((Occurrence) c.getUserObject()).text.equals(line))
					child = c;
			}
			if (child == null) {
				child = new DefaultMutableTreeNode(new Occurrence(line));
				// New nodes go last; once counted they hold 1, which no sibling is below, so they
				// stay last until counted again.
				model.insertNodeInto(child, node, node.getChildCount());
			}
			increment(child);
			node = child;
		}
		if (rootWasEmpty && root.getChildCount() > 0)
			expandPath(new TreePath(root.getPath()));
	}

	/**
	 * Adds one to the count of a node and moves the node ahead of siblings it has passed.
	 */
	private void increment(DefaultMutableTreeNode node) {
		Occurrence o = (Occurrence) node.getUserObject();
		o.count++;
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
		if (parent != null) {
			int index = parent.getIndex(node);
			int newIndex = index;
			// A node moves left only past strictly smaller counts, so ties keep their order of
			// arrival. For example, siblings b(2), c(1), d(1) with d rising to 2 become b(2),
			// d(2), c(1).
			while (newIndex > 0 && ((Occurrence) ((DefaultMutableTreeNode) parent.getChildAt(newIndex - 1)).getUserObject()).count < o.count)
				newIndex--;
			if (newIndex != index) {
				// Removing a node from the model drops its expanded state, so that state is noted
				// first and restored after reinsertion.
				boolean expanded = isExpanded(new TreePath(node.getPath()));
				model.removeNodeFromParent(node);
				model.insertNodeInto(node, parent, newIndex);
				if (expanded)
					expandPath(new TreePath(node.getPath()));
			}
		}
		// This tells the view the label text changed; it also runs for the root, which has no
		// parent to reorder within.
		model.nodeChanged(node);
	}
}
