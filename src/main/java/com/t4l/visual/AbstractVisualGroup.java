/*
 * Treats a group as the union of its visual children. Bounds, outline and painting are all
 * produced by looping over getMembers, which filters the child array again on every call. Resizing
 * maps the current member bounds onto the target rectangle and applies that one transform to each
 * member.
 */
package com.t4l.visual;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A member made of other members. The children's transforms place them in the group's space;
 * the group's bounds are the bounds of its children there, and its own transform places the
 * whole on the canvas.
 */
public abstract class AbstractVisualGroup extends VisualMember {
	private static final long serialVersionUID = 1L;

	/**
	 * When true, views of the document tree show a group as one object and hide the members in
	 * it.
	 */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	public AbstractVisualGroup() {
	}

	/** Creates a group from the ID and values read from XML, then reads its members. */
	protected AbstractVisualGroup(DocumentAttributes attr, TaskDescription td) {
		super(attr);
		// The members are read from the same reader straight after the base attributes, and only
		// VisualMember nodes are accepted as children.
		loadChildren(attr.getContext(), true, td, attr.getReader(), VisualMember.class);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/** The members of this group. */
	public VisualMember[] getMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				list.add((VisualMember) child);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** The bounds of the members in the group's space. */
	public Rectangle2D getBounds() {
		// The first member's rectangle starts the union and each later one is added in. An empty
		// group gives a zero-size rectangle at the origin.
		Rectangle2D r = null;
		for (VisualMember m : getMembers()) {
			Rectangle2D b = m.getBounds(true, false);
			if (r == null)
				r = b;
			else
				r.add(b);
		}
		return r == null ? new Rectangle2D.Double() : r;
	}

	/** Moves and stretches the members so that their bounds become the given rectangle. */
	public void setBounds(Rectangle2D r) {
		Rectangle2D b = getBounds();
		// A rectangle with no width or height cannot be scaled onto r, so in that case the members
		// are left unchanged; a group holding a single horizontal line is one example.
		if (b.getWidth() == 0 || b.getHeight() == 0)
			return;
		AffineTransform t = AffineTransformUtils.createTransform(b, r);
		for (VisualMember m : getMembers())
			m.transform(t);
	}

	public Shape getUntransformedOutline(boolean includeEffects) {
		// Each outline is appended without joining it to the last, so every member stays its own
		// subpath, and non-zero winding fills the overlaps.
		Path2D.Float p = new Path2D.Float(Path2D.WIND_NON_ZERO);
		for (VisualMember m : getMembers())
			p.append(m.getOutline(includeEffects), false);
		return p;
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		// Members paint in child order, so later ones are drawn over earlier ones.
		for (VisualMember m : getMembers())
			m.paint(g, tick, preview);
	}
}
