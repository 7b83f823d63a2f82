/*
 * Mirrors the selected members by performing one FlipAction per request, reached from
 * flipHorizontal, flipVertical or, when enabled, two contextual menu items. Through SetValueAction
 * the action keeps each member's transform. It then applies a reflection about the centre of the
 * member's bounds and invalidates its rendering, and it invalidates again when undo restores the
 * old transform.
 */
package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetValueAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Flips the selected members horizontally or vertically, each about the center of its bounds on
 * the canvas, as one undoable action.
 */
public abstract class FlippableEditor extends Editor {
	/** Flips members; undoing puts their transforms back. */
	public static class FlipAction extends SetValueAction {
		private static final long serialVersionUID = 1L;

		private final boolean horizontal;

		public FlipAction(InitiatingActionContext context, DocumentNode[] members, boolean horizontal) throws LockedException {
			super(context, members, new String[] { VisualMember.TRANSFORM_KEY }, null, null);
			this.horizontal = horizontal;
		}

		protected void apply(DocumentNode node) {
			Rectangle2D r = ((VisualMember) node).getBounds(true, false);
			// Wraps the mirror in translations so the centre stays put. For bounds from x = 10 to
			// 30 the centre is 20, so a point at x = 12 lands at 20 − (12 − 20) = 28. A horizontal
			// flip negates x and a vertical flip negates y.
			AffineTransform t = AffineTransform.getTranslateInstance(r.getCenterX(), r.getCenterY());
			t.scale(horizontal ? -1 : 1, horizontal ? 1 : -1);
			t.translate(-r.getCenterX(), -r.getCenterY());
			((CanTransform) node).transform(t);
			((VisualMember) node).getRenderer().invalidate((VisualMember) node, null, true);
		}

		/**
		 * Undo brings back the old transform; invalidating here makes the renderer draw the member
		 * again.
		 */
		protected void restored(DocumentNode node) {
			((VisualMember) node).getRenderer().invalidate((VisualMember) node, null, true);
		}
	}

	private final boolean contextualItems;

	/** @param contextualItems whether the flips are offered in the contextual menu. */
	public FlippableEditor(ApplicationFrame<?> f, boolean contextualItems) {
		super(f);
		this.contextualItems = contextualItems;
	}

	public UpdateModel createUpdateModel() {
		// With no update model, performed actions never trigger updateComponents.
		return null;
	}

	/** The flips read the selection when they are used: there is nothing to show. */
	public void updateComponents() {
	}

	public void flipHorizontal() {
		flip(true);
	}

	public void flipVertical() {
		flip(false);
	}

	/** Flips the selected members this editor accepts (a group as a whole, not its members). */
	private void flip(boolean horizontal) {
		ActionManager am = appFrame.getActionManager();
		List<DocumentNode> members = new ArrayList<DocumentNode>();
		for (DocumentNode n : DocumentNodeUtils.filterRootObjects(getSelection()))
			if (n instanceof CanTransform && n instanceof VisualMember && acceptsObject(n))
				members.add(n);
		if (am == null || members.isEmpty())
			return;
		try {
			am.perform(new FlipAction(am.newActionContext(), members.toArray(new DocumentNode[members.size()]), horizontal));
		} catch (LockedException e) {
			// A locked member stops the whole flip, and the error is only logged.
			ErrorManager.println(e);
		}
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (!contextualItems || !shouldShow())
			return;
		// The separator goes in only when the menu already has items, so the menu never begins
		// with one.
		if (isIncludingContextualMenuSeparator() && menu.getComponentCount() > 0)
			menu.addSeparator();
		// Each item's listener captures its own final loop value, which gives a horizontal item
		// followed by a vertical one.
		for (final boolean horizontal : new boolean[] { true, false }) {
			LocalizedMenuItem item = new LocalizedMenuItem(horizontal ? "FLIP_HORIZONTAL_TIP" : "FLIP_VERTICAL_TIP");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					flip(horizontal);
				}
			});
			menu.add(item);
		}
	}
}
