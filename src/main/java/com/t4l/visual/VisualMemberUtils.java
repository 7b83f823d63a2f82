/*
 * Decides whether an object counts as text for editors, looking through scroll panes and
 * two-member groups.
 */
package com.t4l.visual;

/**
 * Questions about visual members that several editors ask.
 */
public class VisualMemberUtils {
	private VisualMemberUtils() {
	}

	/**
	 * Whether an object is text: a text box, a scroll pane showing a text box, or a text bubble
	 * (a group of just a shape and a text box).
	 */
	public static boolean isTextOrTextBubble(Object o) {
		if (o instanceof VisualTextBox)
			return true;
		// A scroll pane counts when its first child does, checked recursively; an empty pane does
		// not.
		if (o instanceof VisualScrollPane)
			return ((VisualScrollPane) o).getChildCount() > 0 && isTextOrTextBubble(((VisualScrollPane) o).getChildAt(0));
		// Clip-art groups never count; other groups count only with exactly one shape and one text
		// box, in either order.
		if (o instanceof VisualGroup && !((VisualGroup) o).isClipArt()) {
			VisualMember[] m = ((VisualGroup) o).getMembers();
			return m.length == 2
					&& ((m[0] instanceof VisualShape && m[1] instanceof VisualTextBox) || (m[1] instanceof VisualShape && m[0] instanceof VisualTextBox));
		}
		return false;
	}
}
