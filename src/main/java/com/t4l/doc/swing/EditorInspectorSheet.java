/*
 * Builds the inspector panel from a list of editors. updateEditors asks each editor whether it
 * should show, and rebuilds the grid of rows only when that list changed or a full update is
 * asked. During a rebuild it adjusts each new row's constraints for its editor's alignment and
 * vertical weight. It then lets every editor that added rows refresh its controls. The rows panel
 * moves between the sheet's NORTH and CENTER regions depending on whether any row takes spare
 * height.
 */
package com.t4l.doc.swing;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.editor.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A sheet of an {@link Inspector} that shows the rows of its editors, those that should show for
 * the selection, one after another, in one editing panel. An editor aligns its controls at the
 * top or bottom of their rows ({@link Editor#getEditingPanelAlignment()}), and its rows holding
 * one component across the panel can take the panel's spare height
 * ({@link Editor#getEditingPanelVerticalWeight()}, {@link Editor#getEditingPanelVerticalFill()}).
 */
public class EditorInspectorSheet extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final Inspector inspector;
	private final List<Editor> editors = new ArrayList<Editor>();
	/**
	 * The editors that should show at the last rebuild, compared with the current list to decide
	 * whether to rebuild.
	 */
	private final List<Editor> showing = new ArrayList<Editor>();
	/**
	 * Only editors whose addToInspector returned true; these are the ones refreshed.
	 */
	private final List<Editor> shown = new ArrayList<Editor>();
	private final JPanel rows = new JPanel();

	public EditorInspectorSheet(Inspector inspector) {
		super(new BorderLayout());
		this.inspector = inspector;
		setOpaque(false);
		rows.setOpaque(false);
		add(rows, BorderLayout.NORTH);
	}

	/** Adds an editor after the others. */
	public void addEditor(Editor editor) {
		editors.add(editor);
	}

	/**
	 * Brings the sheet in line with the selection: the rows are laid out again when the editors
	 * that should show changed (or always, if asked), then the editors shown update their
	 * controls.
	 */
	public void updateEditors(boolean updateEntireSheet) {
		List<Editor> list = new ArrayList<Editor>();
		for (Editor e : editors)
			if (e.shouldShow())
				list.add(e);
		// List.equals compares in order, so the same editors in the same order skip the rebuild.
		if (updateEntireSheet || !list.equals(showing)) {
			showing.clear();
			showing.addAll(list);
			shown.clear();
			rows.removeAll();
			InspectorGridBagLayout layout = new InspectorGridBagLayout(rows);
			// The cast relies on InspectorGridBagLayout giving rows a GridBagLayout.
			GridBagLayout grid = (GridBagLayout) rows.getLayout();
			double weight = 0;
			for (Editor e : list) {
				// Components from index first onward are the ones this editor just added.
				int first = rows.getComponentCount();
				if (e.addToInspector(layout))
					shown.add(e);
				for (int i = first; i < rows.getComponentCount(); i++) {
					Component k = rows.getComponent(i);
					GridBagConstraints c = grid.getConstraints(k);
					c.anchor = anchor(c.anchor, e.getEditingPanelAlignment());
					// Only rows that start at column 0 and span the rest of the row get the
					// editor's weight and fill.
					if (c.gridx == 0 && c.gridwidth == GridBagConstraints.REMAINDER) {
						c.weighty = e.getEditingPanelVerticalWeight();
						weight += c.weighty;
						// NONE becomes VERTICAL; any other fill, such as HORIZONTAL or VERTICAL,
						// becomes BOTH.
						if (e.getEditingPanelVerticalFill())
							c.fill = c.fill == GridBagConstraints.NONE ? GridBagConstraints.VERTICAL : GridBagConstraints.BOTH;
					}
					grid.setConstraints(k, c);
				}
			}
			// the rows keep to the top of the sheet unless some take its spare height
			add(rows, weight > 0 ? BorderLayout.CENTER : BorderLayout.NORTH);
			Inspector.standardize(rows);
			revalidate();
			repaint();
		}
		// Refreshed on every call, even when the layout was kept.
		for (Editor e : shown)
			e.updateComponents();
	}

	/** A GridBagConstraints anchor moved to the top or bottom of its cell for a SwingConstants TOP or BOTTOM alignment. */
	private static int anchor(int anchor, int alignment) {
		// Any alignment other than TOP or BOTTOM leaves the anchor unchanged.
		if (alignment != SwingConstants.TOP && alignment != SwingConstants.BOTTOM)
			return anchor;
		boolean top = alignment == SwingConstants.TOP;
		if (anchor == GridBagConstraints.EAST)
			return top ? GridBagConstraints.NORTHEAST : GridBagConstraints.SOUTHEAST;
		if (anchor == GridBagConstraints.WEST)
			return top ? GridBagConstraints.NORTHWEST : GridBagConstraints.SOUTHWEST;
		// Any anchor other than EAST or WEST, including CENTER and LINE_START, moves to the middle
		// of the top or bottom edge.
		return top ? GridBagConstraints.NORTH : GridBagConstraints.SOUTH;
	}
}
