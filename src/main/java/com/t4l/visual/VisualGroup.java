/*
 * Gathers canvas members into groups and flattens groups back into their members. The factory
 * builds a group from an array of members and, when they had a parent, puts the group where the
 * first of them stood. expandNonClipArt walks a node or an array through the private expand
 * helper, opening groups that are not marked as clip art and keeping every other node whole.
 */
package com.t4l.visual;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of members that moves and sizes as one. A group marked as clip art (a picture made of
 * several members, such as one read from a clip art file) is treated as a single picture by
 * editing tools; other groups are looked into (see {@link #expandNonClipArt(Object, boolean)}).
 */
public class VisualGroup extends AbstractVisualGroup {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "visualgroup";
	public static final String CLIP_ART_KEY = "clipart";

	/** Makes groups of members. */
	public static class GroupFactory {
		/**
		 * Puts members that lie in a tree into a new group, which takes the place of the first
		 * of them.
		 */
		public VisualGroup group(VisualMember[] members) {
			// The parent and position are read before the group is built, because building it
			// takes the members out of their parent.
			DocumentNode parent = members.length == 0 ? null : members[0].getParent();
			int index = parent == null ? -1 : parent.indexOf(members[0]);
			VisualGroup g = createGroup(members);
			if (parent != null)
				parent.insert(g, Math.min(index, parent.getChildCount()));
			return g;
		}

		/** A new group holding the members (which leave any parent they had). */
		public VisualGroup createGroup(VisualMember[] members) {
			VisualGroup g = new VisualGroup();
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			for (VisualMember m : members)
				list.add(m);
			g.addAll(-1, list);
			return g;
		}
	}

	/** The factory that makes groups. */
	public static GroupFactory factory = new GroupFactory();

	public VisualGroup() {
	}

	public VisualGroup(VisualGroup other) {
		assignMember(other, false);
	}

	/** Creates a group from the ID and values read from XML, then reads its members. */
	public VisualGroup(DocumentAttributes attr, TaskDescription td) {
		super(attr, td);
	}

	public DocumentNode cloneNode() {
		return new VisualGroup(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean isClipArt() {
		// An absent value counts as not clip art, and setClipArt(false) removes the value rather
		// than storing false.
		return Boolean.TRUE.equals(getValue(CLIP_ART_KEY));
	}

	public void setClipArt(boolean clipArt) {
		setValue(CLIP_ART_KEY, clipArt ? Boolean.TRUE : null);
	}

	/**
	 * Replaces the groups that are not clip art by their members.
	 *
	 * @param obj a node or an array of nodes
	 * @param recursive whether groups inside expanded groups are expanded too
	 * @return the nodes with the groups replaced
	 */
	public static DocumentNode[] expandNonClipArt(Object obj, boolean recursive) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (obj instanceof Object[]) {
			for (Object o : (Object[]) obj)
				expand(o, recursive, true, list);
		} else {
			expand(obj, recursive, true, list);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	private static void expand(Object obj, boolean recursive, boolean top, List<DocumentNode> list) {
		// The top flag lets a non-recursive call open only the groups it was given: for group A
		// holding group B and shape S, non-recursive gives B and S, recursive gives B's members
		// then S. Clip-art groups are always kept whole, and objects that are not nodes are
		// dropped.
		if (obj instanceof VisualGroup && !((VisualGroup) obj).isClipArt() && (top || recursive)) {
			for (DocumentNode child : ((VisualGroup) obj).getChildArray())
				expand(child, recursive, false, list);
		} else if (obj instanceof DocumentNode) {
			list.add((DocumentNode) obj);
		}
	}
}
