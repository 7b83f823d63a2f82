/*
 * Orders canvases into one animation: a group holds canvases and, when allowed, nested groups
 * whose canvases take their place in the sequence. Every time and index question goes through
 * getAllCanvases, a depth-first flattening rebuilt on each call, so nothing is cached and the
 * answers always follow the current tree. Start times are sums of the durations of the canvases
 * before, the animation's size is taken from the first canvas, and the preferred time scale is the
 * least common multiple of the canvases' scales, with a cap.
 */
package com.t4l.visual;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ordered group of canvases shown one after another. The group at the top of an animation
 * holds canvases and nested groups (scenes); the canvases of a scene follow on from those before
 * it, so the times of a group count the canvases of its scenes in order.
 */
public class VisualCanvasGroup extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "group";
	public static final String ACCEPTS_GROUPS_KEY = "accepts-groups";

	/**
	 * @param acceptsGroups whether nested groups (scenes) may be added to this group
	 */
	public VisualCanvasGroup(boolean acceptsGroups) {
		// Stored as a Boolean value so it is saved with the group and read by canAcceptChild.
		setValue(ACCEPTS_GROUPS_KEY, Boolean.valueOf(acceptsGroups));
	}

	/** A copy of another group, with copies of its canvases and groups. */
	public VisualCanvasGroup(VisualCanvasGroup other) {
		assign(other, true);
	}

	/** Reads a group from the element the reader is at. */
	public VisualCanvasGroup(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription task) {
		loadKeys(docReader, context);
		loadChildren(context, true, task, docReader, DocumentNode.class);
	}

	/**
	 * Reads a group from a tag of the older tree form, whose canvases and groups are "child"
	 * tags.
	 *
	 * @param resourceName the name given to the group when the document gives it none; may be
	 * null
	 * @param filter a filter applied to the pictures of the canvases but not saved; may be null
	 */
	public VisualCanvasGroup(XMLTag tag, Map<String, URL> resources, String resourceName, boolean printErrors,
			TaskDescription task, ImageFilter filter) {
		loadKeys(tag, resources);
		if (getName() == null && resourceName != null)
			setName(resourceName);
		// Children are gathered first and then added in a single addAll call; nulls and nodes that
		// are neither canvases nor groups are dropped.
		List<DocumentNode> children = new ArrayList<DocumentNode>();
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (!t.getName().equalsIgnoreCase("child"))
				continue;
			if (task != null)
				task.checkCancellation();
			DocumentNode child = DocumentNodeFactory.createNode(t, resources, printErrors, task, filter);
			if (child instanceof VisualCanvas || child instanceof VisualCanvasGroup)
				children.add(child);
		}
		addAll(-1, children);
	}

	public DocumentNode cloneNode() {
		return new VisualCanvasGroup(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean canAcceptChild(DocumentNode other) {
		if (other instanceof VisualCanvasGroup)
			return !Boolean.FALSE.equals(getValue(ACCEPTS_GROUPS_KEY)) && super.canAcceptChild(other);
		return other instanceof VisualCanvas && super.canAcceptChild(other);
	}

	/**
	 * Makes this group like another one: its values and its canvases and groups.
	 *
	 * @param cloneChildren true to take copies of the other group's children, false to take the
	 * children themselves (they leave the other group)
	 */
	public void assign(VisualCanvasGroup other, boolean cloneChildren) {
		assignValues(other, true);
		List<DocumentNode> children = new ArrayList<DocumentNode>();
		// The list is built before removeAllChildren, so the other group's children are already in
		// hand when this group's old children are removed.
		for (DocumentNode child : other.getChildArray())
			children.add(cloneChildren ? child.cloneNode() : child);
		removeAllChildren();
		addAll(-1, children);
	}

	public void assign(Object obj) {
		assign((VisualCanvasGroup) obj, true);
	}

	//==================== canvases

	/** All canvases of this group and its nested groups, in the order they are shown. */
	public VisualCanvas[] getAllCanvases() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		collectCanvases(this, list);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	private static void collectCanvases(DocumentNode node, List<VisualCanvas> list) {
		// Depth first: a nested group's canvases are placed where the group sits among its
		// siblings.
		for (DocumentNode child : node.getChildArray()) {
			if (child instanceof VisualCanvas)
				list.add((VisualCanvas) child);
			else if (child instanceof VisualCanvasGroup)
				collectCanvases(child, list);
		}
	}

	/** The number of canvases in this group and its nested groups. */
	public int getCanvasCount() {
		return getAllCanvases().length;
	}

	/** The canvas at the given place in the order canvases are shown. */
	public VisualCanvas getCanvas(int index) {
		// Rebuilds the whole list on each call; an index outside 0 to count-1 throws an array
		// index exception.
		return getAllCanvases()[index];
	}

	/** The length of all canvases together, in seconds. */
	public float getDuration() {
		float d = 0;
		for (VisualCanvas c : getAllCanvases())
			d += c.getDuration();
		return d;
	}

	/**
	 * The time (seconds from the start of this group) at which a canvas starts.
	 *
	 * @throws IllegalArgumentException if the canvas is not in this group
	 */
	public double getStartTimeOfCanvas(VisualCanvas canvas) {
		double t = 0;
		// For example, with durations 2, 1 and 3 seconds the third canvas starts at 3.0.
		for (VisualCanvas c : getAllCanvases()) {
			if (c == canvas)
				return t;
			t += c.getDuration();
		}
		throw new IllegalArgumentException("The canvas is not in this group.");
	}

	/**
	 * The time (seconds from the start of this group) at which a nested group starts.
	 *
	 * @throws IllegalArgumentException if the group is not in this group
	 */
	public double getStartTimeOfGroup(VisualCanvasGroup group) {
		if (group == this)
			return 0;
		// A one-element array carries the running total through the recursion; a nested group that
		// does not hold the target still adds its canvases' durations, since the total is kept
		// even when the search returns false.
		double[] t = new double[1];
		if (findGroupStart(this, group, t))
			return t[0];
		throw new IllegalArgumentException("The group is not in this group.");
	}

	private static boolean findGroupStart(DocumentNode node, VisualCanvasGroup group, double[] t) {
		for (DocumentNode child : node.getChildArray()) {
			if (child == group)
				return true;
			if (child instanceof VisualCanvas)
				t[0] += ((VisualCanvas) child).getDuration();
			else if (child instanceof VisualCanvasGroup && findGroupStart(child, group, t))
				return true;
		}
		return false;
	}

	/**
	 * The canvas shown at a time (seconds): the one whose span holds it, the last canvas for
	 * times at or after the end, or null when the group has no canvas or the time is negative.
	 */
	public VisualCanvas getCanvasAtTime(double time) {
		if (time < 0)
			return null;
		VisualCanvas[] canvases = getAllCanvases();
		// Each canvas owns [start, start + duration): with durations 2 and 1, time 1.999 gives the
		// first, 2.0 the second, and 3.0 or more the last.
		double t = 0;
		for (VisualCanvas c : canvases) {
			t += c.getDuration();
			if (time < t)
				return c;
		}
		return canvases.length == 0 ? null : canvases[canvases.length - 1];
	}

	//==================== size and time scale

	/** The width of the animation: that of its first canvas (0 without canvases). */
	public int getWidth() {
		VisualCanvas[] canvases = getAllCanvases();
		return canvases.length > 0 ? canvases[0].getWidth() : 0;
	}

	/** The height of the animation: that of its first canvas (0 without canvases). */
	public int getHeight() {
		VisualCanvas[] canvases = getAllCanvases();
		return canvases.length > 0 ? canvases[0].getHeight() : 0;
	}

	/**
	 * The time scale that measures every canvas length exactly: the least common multiple of the
	 * canvases' time scales, or the largest of them if that multiple would pass 60000.
	 */
	public int getPreferredTimeScale() {
		long lcm = 0;
		int max = 0;
		for (VisualCanvas c : getAllCanvases()) {
			int ts = c.getTimeScale();
			max = Math.max(max, ts);
			// Dividing by the gcd before multiplying keeps the product small: 600 and 1000 have
			// gcd 200, so 600 / 200 * 1000 = 3000.
			lcm = lcm == 0 ? ts : lcm / gcd(lcm, ts) * ts;
			// On passing the cap the result is the largest scale among the canvases seen so far,
			// not among all of them.
			if (lcm > 60000)
				return max;
		}
		// A group without canvases gives the default time scale.
		return lcm == 0 ? VisualCanvas.DEFAULT_TIME_SCALE : (int) lcm;
	}

	private static long gcd(long a, long b) {
		// Euclid's algorithm: gcd(600, 1000) goes through (1000, 600), (600, 400), (400, 200),
		// (200, 0) and gives 200.
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}
}
