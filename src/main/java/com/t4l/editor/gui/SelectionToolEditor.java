/*
 * Adds a hide check box item to the object menu while every selected node is a VisualMember and
 * the preview, if any, is in its default mode; it has no inspector controls. Choosing the item
 * sets VISIBLE_KEY on the whole selection in one SetValueAction, and updateComponents derives the
 * item's check state from the members' visibility.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetValueAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * The editor of the selection tool (the arrow): it shows while members are selected in the
 * preview's default mode, and its object menu item hides or shows them.
 */
public class SelectionToolEditor extends Editor {
	private final LocalizedCheckBoxMenuItem hiddenItem = new LocalizedCheckBoxMenuItem(new AbstractAction() {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			ActionManager am = appFrame.getActionManager();
			if (am != null)
				try {
					// The item has already toggled when this runs, so a checked item means hidden
					// and the value written is its negation: checking it writes false.
					am.perform(new SetValueAction(am.newActionContext(), getSelection(), VisualMember.VISIBLE_KEY,
							Boolean.valueOf(!hiddenItem.isSelected()), null));
				} catch (LockedException ex) {
					ErrorManager.println(ex);
				}
		}
	}, "SelectionToolEditor.hidden");

	public SelectionToolEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	public boolean shouldShow() {
		ScrollablePreview p = appFrame.getVisualCanvasPanel();
		// Having no preview panel counts as the default mode.
		return (p == null || p.getMode() == ScrollablePreview.DEFAULT_MODE) && super.shouldShow();
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, VisualMember.VISIBLE_KEY);
	}

	/** This editor works through the object menu only. */
	public JComponent[][] getComponents() {
		return new JComponent[0][];
	}

	/** Checks the hide item when every selected member is hidden. */
	public void updateComponents() {
		// Starts from whether the whole selection is accepted, then requires each node to be a
		// hidden VisualMember; one visible member unchecks the item.
		boolean hidden = acceptsAllInSelection(true);
		for (DocumentNode n : getSelection())
			hidden &= n instanceof VisualMember && !((VisualMember) n).isVisible();
		hiddenItem.setSelected(hidden);
	}

	public void updateObjectMenu(JMenu objectMenu) {
		if (!acceptsAllInSelection(true))
			return;
		// Refreshes the check state before the item is shown; the separator is added only when the
		// menu already holds items.
		updateComponents();
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(hiddenItem);
	}
}
