package com.t4l.doc.swing;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.editor.Editor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A sheet of an {@link Inspector} that shows the rows of its editors, those that should show for
 * the selection, one after another.
 */
public class EditorInspectorSheet extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final Inspector inspector;
	private final List<Editor> editors = new ArrayList<Editor>();
	private final List<Editor> showing = new ArrayList<Editor>();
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
		if (updateEntireSheet || !list.equals(showing)) {
			showing.clear();
			showing.addAll(list);
			shown.clear();
			rows.removeAll();
			InspectorGridBagLayout layout = new InspectorGridBagLayout(rows);
			for (Editor e : list)
				if (e.addToInspector(layout))
					shown.add(e);
			Inspector.standardize(rows);
			revalidate();
			repaint();
		}
		for (Editor e : shown)
			e.updateComponents();
	}
}
