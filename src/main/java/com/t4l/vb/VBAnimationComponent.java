package com.t4l.vb;

/**Base class for the editable components of an animation.  Each component keeps a table of named values
 * and carries a unique ID and a link ID.
 *
 * @deprecated */
@Deprecated
public abstract class VBAnimationComponent implements java.io.Serializable, javax.swing.tree.TreeNode {
	private static final long serialVersionUID = -957195739775490731L;

	double preferredIconDimension = 40.0;

	/**
	 * Both counters start at the lowest value so the whole range is used before they wrap. Each
	 * new component takes the next value from each.
	 */
	private static int linkCtr = java.lang.Integer.MIN_VALUE;
	private static long uniqueCtr = java.lang.Long.MIN_VALUE;

	protected java.util.Hashtable table = null;

	protected boolean indicated = false;
	protected boolean selected = false;

	/**
	 * Deserialization does not run these initializers, so readObject has to set both IDs itself.
	 */
	protected long uniqueID = uniqueCtr++;
	protected int linkID = linkCtr++;

	public static final String defaultName = "Untitled";

	/**Only the name, duration and timescale entries of the table are written, followed by the IDs.*/
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		// PARENT, SMALL_ICON and any other entries are dropped, so a restored component holds only
		// these three keys.
		java.util.Hashtable keepers = new java.util.Hashtable();
		if (getValue(NAME)!=null) keepers.put(NAME, getValue(NAME));
		if (getValue(DURATION)!=null) keepers.put(DURATION, getValue(DURATION));
		if (getValue(TIMESCALE)!=null) keepers.put(TIMESCALE, getValue(TIMESCALE));
		out.writeObject(keepers);
		out.writeLong(uniqueID);
		out.writeInt(linkID);
	}

	/**Older files carry no IDs, so fresh ones are assigned.*/
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
		table = (java.util.Hashtable)in.readObject();
		// Streams below version 2.0001 hold nothing after the table. Reading the IDs there would
		// consume bytes that belong to what follows.
		if (VBAnimation.incomingVersionNumber<2.0001) {
			uniqueID = uniqueCtr++;
			linkID = linkCtr++;
		} else {
			uniqueID = in.readLong();
			linkID = in.readInt();
			if (uniqueID>=uniqueCtr) uniqueCtr = uniqueID+1;
			if (linkID>=linkCtr) linkCtr = linkID+1;
		}
	}

	public javax.swing.Icon getThumbnail() {
		return null;
	}
	public void setSelected(boolean value) {
		selected = value;
	}	
	public abstract javax.swing.Icon getIcon();
	public boolean isSelected() {
		return selected;
	}
	/**The link ID is carried over when one component is assigned from another.*/
	public int getLinkID() {
		return linkID;
	}
	public abstract java.lang.Object clone();

	/**@return the NAME value, or the default name if none is set.*/
	public String toString() {
		Object obj = getValue(NAME);
		if (obj==null) return defaultName;
		return (java.lang.String)obj;
	}
	public long getUniqueID() {
		return uniqueID;
	}
	/**A null value removes the key.*/
	public void setValue(java.lang.String key, java.lang.Object obj) {
		// The table is created on first write, so getValue must allow for it being null.
		if (table==null) table = new java.util.Hashtable();
		if (obj==null) table.remove(key);
		else table.put(key, obj);
	}
	public java.lang.Object getValue(java.lang.String key) {
		if (table==null) return null;
		return (java.lang.Object)table.get(key);
	}

	public final static String NAME = "NAME";
	public final static String PARENT = "PARENT";
	public final static String DURATION = "DURATION";
	public final static String TIMESCALE = "TIMESCALE";
	/**
	 * The key has a space, unlike the constant's name.
	 */
	public final static String SMALL_ICON = "SMALL ICON";
}
