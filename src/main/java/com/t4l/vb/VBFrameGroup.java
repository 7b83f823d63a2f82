/*
 * Holds an ordered tree of frames and nested frame groups, and answers questions about it as one
 * flat sequence of frames: total duration, frame count, the frame at an index or a time, and a
 * time scale that every frame's own scale divides. Duration and time scale are cached in transient
 * fields. Inserting a member adds to the cached duration and merges the time scale up the PARENT
 * chain, while removing a member clears both caches up that chain. Parent links are stored through
 * setValue("PARENT"), and serialization writes a marker float, the member Vector and the
 * transition flag, in that order.
 */
package com.t4l.vb;

import com.t4l.visual.VisualCanvasGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/** VBFrameGroup manages a collection of frames and framegroups.
 */
@Deprecated
public class VBFrameGroup extends VBAnimationComponent implements Serializable, TreeNode {

	private static final long serialVersionUID = -957195739775490735L;	
	
	
	/**
	 * Order of this Vector is playback order; flat frame indices count the VBFrame leaves
	 * depth-first in this order.
	 */
	private Vector				members					= new Vector();
	transient VBAnimation		animation;

	/**
	 * -1 means not computed; on deserialization these transient fields come back as 0, not -1,
	 * which is why readObject calls clearCachedDuration.
	 */
	private transient double	cachedDuration			= -1;
	private transient int		cachedTimeScale			= -1;

	protected boolean			isTransitionGroup		= false;

	/** Converts this group and its members into a VisualCanvasGroup.
	 *
	 * @return A new instance of a VisualCanvasGroup based on this object.
	 */
	public VisualCanvasGroup convertToVisualCanvasGroup() {
		// Each VBFrame is converted and then cached, while nested groups recurse, so the result
		// mirrors this group's nesting.
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		for (int i = 0; i < getChildCount(); i++) {
			Object x = getChildAt(i);
			if (x instanceof VBFrame) {
				VBFrame frame = (VBFrame) x;
				group.add(frame.convertToVisualCanvas());
				frame.cache();
			} else if (x instanceof VBFrameGroup) {
				group.add(((VBFrameGroup) x).convertToVisualCanvasGroup());
			}
		}//for

		group.setName(this.toString());

		return group;
	}

	/** Returns the time scale that suits all member frames; also used
	 * when inserting frames and groups.
	 */
	public int getPreferredTimeScale() {
		// An empty group reports 1000 without filling the cache. Otherwise the scales of all
		// frames, nested ones included, are folded into one common multiple found by counting
		// upward: scales 600 then 1000 start at 1000 and stop at 3000.
		if (getFrameCount() == 0) {
			return 1000;
		} else if (cachedTimeScale == -1) {
			int currentScale = getFrame(0).getTimeScale();
			for (int ix = 1; ix < getFrameCount(); ix++) {
				int nextScale = getFrame(ix).getTimeScale();

				//Now get the lowest common multiple between the
				//current scale and the next scale.
				int larger = Math.max(nextScale, currentScale);
				while (larger % nextScale != 0 || larger % currentScale != 0) {
					larger++;
				}
				currentScale = larger;
			}//for (ix)
			cachedTimeScale = currentScale;
		}//if cache is filled
		return cachedTimeScale;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject must read these three values in this same order; the leading float is read
		// and discarded there.
		out.writeFloat(2.0005F);
		out.writeObject(members);
		out.writeBoolean(this.isTransitionGroup);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readFloat();
		members = (Vector) in.readObject();
		setTransitionGroup(in.readBoolean());

		// Points every restored member back at this group before the caches are reset.
		for (int i = 0; i < members.size(); i++) {
			((VBAnimationComponent) members.get(i)).setValue("PARENT", this);
		}
		clearCachedDuration();
	}

	/** Copy constructor used by clone(); the copy is built on the event dispatch thread. */
	protected VBFrameGroup(final VBFrameGroup orig) {
		// Each member is cloned and re-parented to the copy; the copy takes the original's PARENT
		// value, uniqueID and linkID, but is not added to that parent's members.
		Runnable r = new Runnable() {
			public void run() {
				animation = orig.animation;
				setTransitionGroup(orig.isTransitionGroup());
				setValue("NAME", orig.getValue("NAME"));
				for (int i = 0; i < orig.members.size(); i++) {
					VBAnimationComponent x = (VBAnimationComponent) orig.members.elementAt(i);
					x = (VBAnimationComponent) x.clone();
					x.setValue("PARENT", VBFrameGroup.this);
					members.add(x);
				}
				setValue("PARENT", orig.getValue("PARENT"));
				uniqueID = orig.getUniqueID();
				linkID = orig.getLinkID();
			}//run
		};
		VBCurve.runInEventDispatchThread(r, true);
	}

	/** Returns a deep copy of this instance. */
	public Object clone() {
		return new VBFrameGroup(this);
	}

	public VBFrameGroup(Object parentFrame) {
		// Walks PARENT links upward until it reaches something that is not a VBAnimationComponent,
		// which must be the VBAnimation; the new group is not inserted into parentFrame's members
		// here.
		Object root = parentFrame;
		while (root instanceof VBAnimationComponent) {
			root = ((VBAnimationComponent) root).getValue("PARENT");
		}
		if (!(root instanceof VBAnimation)) {
			throw new RuntimeException("Illegal attempt to make a new group of frames; I couldn't trace back to the root animation.");
		}
		animation = (VBAnimation) root;
		setValue("PARENT", parentFrame);
	}

	/** Creates a text dump of this object's data. */
	public String list() {
		StringBuffer sb = new StringBuffer("FrameGroup \"" + getValue("NAME") + "\":");
		sb = list(sb, 1);
		return sb.toString();
	}

	public Enumeration children() {
		return members.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public void insert(MutableTreeNode node, int ix) {
		if (node instanceof VBFrame) {
			VBFrame frame = (VBFrame) node;
			insertFrame(frame, ix);
		} else if (node instanceof VBFrameGroup) {
			VBFrameGroup group = (VBFrameGroup) node;
			insertGroup(group, ix);
		} else {
			throw new RuntimeException("Illegal attempt to insert a " + node.getClass().getName() + " into this group.");
		}
	}

	public void remove(int ix) {
		// Clearing first sets this group's and every ancestor group's cached duration to -1, so
		// the increment below leaves those caches unchanged and the next getDuration recomputes
		// them; a negative ix only clears.
		clearCachedDuration();
		if (ix < 0) {
			return;
		}
		Object x = members.remove(ix);
		if (x instanceof VBFrame) {
			incrementCachedDuration(-1 * (((VBFrame) x).getDuration()));
		} else if (x instanceof VBFrameGroup) {
			incrementCachedDuration(-1 * (((VBFrameGroup) x).getDuration()));
		}
	}

	public void remove(MutableTreeNode node) {
		clearCachedDuration();
		// Vector.remove matches by equals, whereas getIndex matches by reference.
		boolean removed = members.remove(node);
		if (removed && node instanceof VBFrame) {
			incrementCachedDuration(-1 * (((VBFrame) node).getDuration()));
		} else if (removed && node instanceof VBFrameGroup) {
			incrementCachedDuration(-1 * (((VBFrameGroup) node).getDuration()));
		}
	}

	public TreeNode getChildAt(int ix) {
		// Only -1 and indices past the end yield null; other negative values go straight to the
		// Vector.
		if (ix == -1) {
			return null;
		}
		if (ix >= members.size()) {
			return null;
		}
		return (TreeNode) members.get(ix);
	}

	public int getChildCount() {
		return members.size();
	}

	public int getIndex(TreeNode node) {
		for (int i = 0; i < getChildCount(); i++) {
			if (members.get(i) == (TreeNode) node) {
				return i;
			}
		}
		return -1;
	}

	public TreeNode getParent() {
		Object x = getValue("PARENT");
		if (x instanceof TreeNode) {
			return (TreeNode) x;
		}
		return null;
	}

	/**
	 * Null or empty names are ignored, so an emptied edit keeps the old NAME.
	 */
	public void setUserObject(Object value) {
		if (value == null)
			return;
		String s = value.toString();
		if (s.length() > 0)
			setValue("NAME", value.toString());
	}

	public void setParent(MutableTreeNode parent) {
		setValue("PARENT", parent);
	}

	public void removeFromParent() {
		setValue("PARENT", null);
	}

	public boolean isLeaf() {
		// An empty group reports itself as a leaf even though getAllowsChildren is true.
		return (members.size() == 0);
	}

	private StringBuffer list(StringBuffer sb, int indent) {
		// An empty group appends nothing, not even its own name; frames receive the indent string
		// and nested groups recurse with the indent raised by two.
		if (getChildCount() == 0) {
			return sb;
		}

		StringBuffer ws = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			ws.append(" ");
		}
		sb.append("\n" + ws.toString());

		sb.append("+" + getValue("NAME"));
		for (int i = 0; i < getChildCount(); i++) {
			VBAnimationComponent x = (VBAnimationComponent) getChildAt(i);
			if (x instanceof VBFrame) {
				((VBFrame) x).list(sb, ws);
			} else {
				((VBFrameGroup) x).list(sb, indent + 2);
			}
		}
		return sb;
	}

	static protected Icon	groupIcon		= null;
	static protected Icon	transitionIcon	= null;

	public Icon getIcon() {
		// Both icons are loaded once and shared by every instance.
		if (groupIcon == null) {
			groupIcon = new ImageIcon(this.getClass().getResource("images/fl_framegroup.png"));
		}
		if (transitionIcon == null) {
			transitionIcon = new ImageIcon(this.getClass().getResource("images/fl_transitiongroup.png"));
		}
		if (isTransitionGroup()) {
			return transitionIcon;
		} else {
			return groupIcon;
		}
	}

	public boolean isTransitionGroup() {
		return isTransitionGroup;
	}

	public void setTransitionGroup(boolean isTransitionGroup) {
		this.isTransitionGroup = isTransitionGroup;
	}

	public void removeFrameGroup(VBFrameGroup w) {
		members.remove(w);
	}

	public void removeFrame(VBFrame w) {
		members.remove(w);
	}

	public boolean contains(VBFrame w) {
		return members.contains(w);
	}

	public void add(VBAnimationComponent fc) {
		if (fc instanceof VBFrameGroup) {
			// Appends at the end, so the duration and time scale bookkeeping of insertGroup or
			// insertFrame still runs.
			insertGroup((VBFrameGroup) fc, getChildCount());
		} else if (fc instanceof VBFrame) {
			insertFrame((VBFrame) fc, getChildCount());
		} else {
			throw new RuntimeException("Tried to add a component to a FrameGroup that was neither a FrameGroup nor a Frame.");
		}
	}

	public boolean canAcceptChild(Object DocumentNode) {
		if(DocumentNode instanceof VBFrameGroup) return true;
		if(DocumentNode instanceof VBFrame) return true;
		return false;
	}

	public void insertGroup(VBFrameGroup w, int ix) {
		// The duration is added before w gets its PARENT, so only this group and its ancestors are
		// adjusted, not w itself.
		incrementCachedDuration(w.getDuration());
		updateTimeScale(w.getPreferredTimeScale());

		members.insertElementAt(w, ix);
		w.setValue("PARENT", this);
	}

	private void updateTimeScale(int newTimeScale) {
		// When getPreferredTimeScale leaves the cache at -1 (empty group), max gives newTimeScale
		// and x % -1 is always 0, so the scale becomes newTimeScale. Otherwise cached 1000 with
		// new 600 ends at 3000. The parent then merges newTimeScale into its own cache.
		if (cachedTimeScale == -1)
			getPreferredTimeScale();
		//Lowest common multiple of the new scale and the cached scale.
		int larger = Math.max(newTimeScale, cachedTimeScale);
		while (larger % newTimeScale != 0 || larger % cachedTimeScale != 0)
			larger++;
		cachedTimeScale = larger;
		if (getValue("PARENT") instanceof VBFrameGroup)
			((VBFrameGroup) getValue("PARENT")).updateTimeScale(newTimeScale);
	}

	public void insertFrame(VBFrame w, int ix) {
		incrementCachedDuration(w.getDuration());
		updateTimeScale(w.getTimeScale());

		members.insertElementAt(w, ix);
		w.setValue("PARENT", this);
	}

	public Icon getThumbnail() {
		return getFrame(0).getThumbnail();
	}

	public int getFrameCount() {
		// Counts only VBFrame leaves at any depth; empty nested groups add zero.
		int total = 0;
		for (int i = 0; i < members.size(); i++) {
			Object x = members.elementAt(i);
			if (x instanceof VBFrame) {
				total++;
			} else if (x instanceof VBFrameGroup) {
				total += ((VBFrameGroup) x).getFrameCount();
			}
		}
		return total;
	}

	/** Clears the cached duration and time scale, and passes the call on to
	 * any parent groups.
	 */
	public void clearCachedDuration() {
		// Walks up through parent groups only; it stops at the first parent that is not a
		// VBFrameGroup.
		cachedDuration = -1;
		cachedTimeScale = -1;
		Object parent = getValue("PARENT");
		if (parent instanceof VBFrameGroup) {
			((VBFrameGroup) parent).clearCachedDuration();
		} else if (parent instanceof VBAnimation) {
		}
	}

	protected void incrementCachedDuration(double durationIncrease) {
		//A negative value means the duration is not cached yet.
		if (cachedDuration >= 0) {
			cachedDuration += durationIncrease;
		}
		if (getValue("PARENT") instanceof VBFrameGroup) {
			VBFrameGroup group = (VBFrameGroup) getValue("PARENT");
			group.incrementCachedDuration(durationIncrease);
		}
	}

	public double getDuration() {
		// Any member that is not a VBFrame is cast to VBFrameGroup and summed recursively.
		if (cachedDuration < 0) {
			cachedDuration = 0;
			for (int ix = 0; ix < getChildCount(); ix++) {
				VBAnimationComponent x = (VBAnimationComponent) getChildAt(ix);
				if (x instanceof VBFrame) {
					cachedDuration += ((VBFrame) x).getDuration();
				} else {
					cachedDuration += ((VBFrameGroup) x).getDuration();
				}
			}//for (each member of this VBFrameGroup)
		}
		return cachedDuration;
	}

	public int getIndexForTime(double time) {
		int index = 0;
		// Each frame covers the half-open span from its start to its start plus its duration. With
		// durations 2 and 3, time 4 becomes 2 after the first frame and -1 after the second, so
		// index 1 is returned. Nested groups get the time relative to their own start; -1 means
		// the time is at or past the total duration.
		for (int ix = 0; ix < getChildCount(); ix++) {
			VBAnimationComponent x = (VBAnimationComponent) getChildAt(ix);
			if (x instanceof VBFrame) {
				time -= ((VBFrame) x).getDuration();
				if (time < 0) {
					return index;
				}
				index++;
			} else {
				int nix = ((VBFrameGroup) x).getIndexForTime(time);
				if (nix != -1) {
					return nix + index;
				} else {
					time -= ((VBFrameGroup) x).getDuration();
					index += ((VBFrameGroup) x).getFrameCount();
				}
			}
		}
		return -1;
	}

	public List getFrames(int startIndex, int endIndex, List target) {
		// Start and end are inclusive flat frame indices, and both shift down by each frame
		// consumed. For frames A, B, C with 1 and 2, A leaves 0 and 1, B is added leaving -1 and
		// 0, C is added leaving -2 and -1, and the next pass returns.
		if (target == null) {
			target = new Vector();
		}
		int index = 0;
		for (int m = 0; m < members.size(); m++) {
			if (endIndex < 0) {
				return target;
			}
			Object x = members.elementAt(m);
			if (x instanceof VBFrame) {
				if (startIndex <= 0) {
					target.add(x);
				}
				startIndex--;
				endIndex--;
			} else if (x instanceof VBFrameGroup) {
				VBFrameGroup w = (VBFrameGroup) x;
				int count = w.getFrameCount();
				// The nested group sees indices relative to its first frame, so a negative
				// startIndex means it is included from its beginning.
				w.getFrames(startIndex, endIndex, target);
				startIndex -= count;
				endIndex -= count;
			}//if was VBFrameGroup
		}//for (all items in animation component)
		return target;
	}

	public VBFrame getFrameForTime(double time) {
		// Same walk as getIndexForTime, but returns the frame itself, or null when the time is
		// past the end.
		for (int ix = 0; ix < getChildCount(); ix++) {
			VBAnimationComponent x = (VBAnimationComponent) getChildAt(ix);
			if (x instanceof VBFrame) {
				time -= ((VBFrame) x).getDuration();
				if (time < 0) {
					return (VBFrame) x;
				}
			} else {
				VBFrame f = ((VBFrameGroup) x).getFrameForTime(time);
				if (f != null) {
					return f;
				} else {
					time -= ((VBFrameGroup) x).getDuration();
				}
			}
		}
		return null;
	}

	public VBFrame getFrame(int index) {
		// Skips whole nested groups by their frame count and descends only into the one holding
		// the index; null when index is at or past getFrameCount().
		int count = 0;
		for (int m = 0; m < members.size(); m++) {
			Object x = members.elementAt(m);
			if (x instanceof VBFrame) {
				if (index == 0) {
					return (VBFrame) x;
				}
				index--;
			} else if (x instanceof VBFrameGroup) {
				VBFrameGroup w = (VBFrameGroup) x;
				count = w.getFrameCount();
				if (index < count) {
					return w.getFrame(index);
				}
				index -= count;
			}//if was VBFrameGroup
		}//for (all items in animation component)
		return null;
	}//getFrame

}//VBFrameGroup
