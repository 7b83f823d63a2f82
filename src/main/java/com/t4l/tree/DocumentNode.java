/*
 * Keeps a tree of nodes in step with its Document and its listeners. Every change to the child
 * list goes through addAll or remove(int), which fix parent links, tell the root's document to
 * drop its ID cache and fire a ListDataEvent; setValue fires a PropertyChangeEvent to the node's
 * listeners and to the document's. IDs come from a shared counter that reserveID keeps ahead of
 * every ID set or read back, so new nodes never take an ID already loaded. In XML a node reads its
 * ID and values through its constructor or loadKeys, then its children through loadChildren, and
 * writeXML writes them back in that same order.
 */
package com.t4l.tree;

import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A node of a document tree: it has an ordered list of children, a parent, named values that are
 * saved with the document, transient values that are not, an ID that is unique within its
 * {@link Document}, and listeners told about changes to its children and values.
 * <P>In XML a node is an element named by {@link #getXMLObjectType()} with an "id" attribute;
 * its values come first as <code>&lt;value key="..." type="..."&gt;</code> elements and its
 * children follow as elements of their own.
 */
public abstract class DocumentNode implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The value key of the node's name. */
	public static final String NAME_KEY = "name";

	/** The name of the XML elements that hold values. */
	public static final String VALUE_TAG = "value";

	/**
	 * Hands out document IDs; every ID that is set or deserialized pushes it further.
	 */
	private static final AtomicLong idCounter = new AtomicLong(1);
	/**
	 * Counts object identities for this session only, so it is never reserved or saved.
	 */
	private static final AtomicLong uniqueIDCounter = new AtomicLong(1);

	/**
	 * Every new node takes the next counter value; nodes that are read then overwrite it through
	 * setID.
	 */
	private long id = idCounter.getAndIncrement();
	private transient long uniqueID = uniqueIDCounter.getAndIncrement();
	/**
	 * Transient because readObject rebuilds the parent link from the parent's children list.
	 */
	private transient DocumentNode parent;
	/**
	 * Default serialization writes the children, so a serialized node carries its whole subtree.
	 */
	private Vector<DocumentNode> children = new Vector<DocumentNode>();
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	/**
	 * Created on first use and guarded by the values lock, like the saved values.
	 */
	private transient Map<String, Object> transientValues;
	/**
	 * Only the root's field is used; getDocument fills it in lazily, and addAll clears it on a
	 * node that becomes a child.
	 */
	private transient Document document;
	private transient List<ListDataListener> listDataListeners;
	private transient List<PropertyChangeListener> propertyListeners;

	public DocumentNode() {
	}

	/**
	 * Creates a node from the ID and values read from XML.
	 */
	protected DocumentNode(DocumentAttributes attr) {
		// This runs inside the superclass constructor, so the values are in place before a
		// subclass's field initializers and constructor body run. The node has no parent and no
		// listeners yet, so the setValue and setID calls reach no one.
		loadKeys(attr);
	}

	/** Makes sure that IDs handed out from now on are greater than the given one. */
	protected static void reserveID(long usedID) {
		while (true) {
			long current = idCounter.get();
			// The compare-and-set retries when another thread moved the counter between the read
			// and the write. Example: a counter at 5 with usedID 9 is set to 10; a counter at 12
			// with usedID 9 stays at 12.
			if (current > usedID || idCounter.compareAndSet(current, usedID + 1)) {
				return;
			}
		}
	}

	//==================== identity

	/** The ID of this node, unique within its document and saved with it. */
	public long getID() {
		return id;
	}

	/**
	 * Sets the ID of this node (used when reading a document).
	 */
	public void setID(long id) {
		this.id = id;
		// Changing the ID also invalidates the document's ID cache, because that cache is keyed by
		// the old ID.
		reserveID(id);
		structureChanged();
	}

	/**
	 * Gives this node and its descendants new IDs, as new nodes get: nodes read from another file
	 * come into an open document this way, where the IDs they were saved with may be taken.
	 */
	public void renewIDs() {
		// getAndIncrement already moves the counter past the new ID, so the reserveID inside setID
		// leaves it alone. Children are renewed after their parent, in tree order.
		setID(idCounter.getAndIncrement());
		for (DocumentNode child : getChildArray()) {
			child.renewIDs();
		}
	}

	/**
	 * A small number that identifies this node object within this session (it is not saved,
	 * and a clone gets its own).
	 */
	public long getUniqueID() {
		return uniqueID;
	}

	public String getName() {
		return (String) getValue(NAME_KEY);
	}

	public void setName(String name) {
		setValue(NAME_KEY, name);
	}

	/** The XML element name of this kind of node. */
	public abstract String getXMLObjectType();

	/** Creates a deep copy of this node with new IDs. */
	public abstract DocumentNode cloneNode();

	/**
	 * A preview image of this node to store in a saved document (see
	 * {@link com.t4l.doc.MetaInfo.EmbeddedPreviews}), or null when this kind of node has none, as
	 * by default.
	 */
	public java.awt.image.BufferedImage createPreview() {
		return null;
	}

	public String toString() {
		String name = getName();
		return getClass().getName() + "[id=" + id + (name == null ? "" : ", name=\"" + name + "\"") + "]";
	}

	//==================== tree

	public DocumentNode getParent() {
		return parent;
	}

	/** The topmost ancestor of this node, or this node if it has no parent. */
	public DocumentNode getRoot() {
		DocumentNode n = this;
		while (n.parent != null) {
			n = n.parent;
		}
		return n;
	}

	/** The document this node belongs to: the one of its root node. */
	public Document getDocument() {
		DocumentNode root = getRoot();
		// Synchronized on the class so that two threads asking at once cannot each create a
		// Document for the same root.
		synchronized (DocumentNode.class) {
			if (root.document == null) {
				// Example: a fresh tree gets its Document on the first call. After its root is
				// added under another node, addAll clears this field and the nodes share the new
				// root's Document.
				root.document = new Document(root);
			}
			return root.document;
		}
	}

	/** The nearest ancestor (not counting this node) that is an instance of the given class. */
	public <T> T getAncestor(Class<T> c) {
		DocumentNode n = parent;
		while (n != null) {
			if (c.isInstance(n)) {
				return c.cast(n);
			}
			n = n.parent;
		}
		return null;
	}

	/** True if the given node is this node or one of its ancestors. */
	public boolean isNodeAncestor(DocumentNode other) {
		DocumentNode n = this;
		while (n != null) {
			if (n == other) {
				return true;
			}
			n = n.parent;
		}
		return false;
	}

	/** Whether this kind of node may have children at all. */
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Tells whether the given node may become a child of this node. Editing code asks this before
	 * it moves nodes; the add methods themselves do not.
	 */
	public boolean canAcceptChild(DocumentNode other) {
		// Refusing an ancestor, or the node itself, keeps the tree free of cycles.
		return getAllowsChildren() && other != null && !isNodeAncestor(other);
	}

	public int getChildCount() {
		return children.size();
	}

	public DocumentNode getChildAt(int index) {
		return children.get(index);
	}

	public DocumentNode[] getChildArray() {
		synchronized (children) {
			// The snapshot is taken under the children lock, so callers can walk it while children
			// are added or removed.
			return children.toArray(new DocumentNode[children.size()]);
		}
	}

	/** The index of the given child, or -1. */
	public int indexOf(DocumentNode child) {
		for (int i = 0; i < children.size(); i++) {
			// Identity, not equals, decides which child matches.
			if (children.get(i) == child) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the given child, or -1. */
	public int getIndex(DocumentNode child) {
		return indexOf(child);
	}

	/** All descendants (not this node) that are instances of the given class, in tree order. */
	public <T> List<T> getDescendants(Class<T> c) {
		List<T> list = new ArrayList<T>();
		collectDescendants(c, list);
		return list;
	}

	private <T> void collectDescendants(Class<T> c, List<T> list) {
		for (DocumentNode child : getChildArray()) {
			if (c.isInstance(child)) {
				list.add(c.cast(child));
			}
			// Each child's subtree is visited before its later siblings, which gives a
			// parent-first order.
			child.collectDescendants(c, list);
		}
	}

	/** Appends a child. */
	public void add(DocumentNode child) {
		insert(child, children.size());
	}

	/**
	 * Inserts a child at the given index. A node that has another parent is first removed from
	 * it.
	 */
	public void insert(DocumentNode child, int index) {
		List<DocumentNode> list = new ArrayList<DocumentNode>(1);
		list.add(child);
		// Every child change goes through addAll, so a single path handles reparenting, cache
		// invalidation and events.
		addAll(index, list);
	}

	/**
	 * Inserts the given nodes at the given index, or at the end when the index is -1; listeners
	 * hear one interval added.
	 */
	public void addAll(int index, Collection<? extends DocumentNode> nodes) {
		if (nodes.isEmpty()) {
			return;
		}
		// All nodes are checked before any node is moved, so a bad entry leaves the tree
		// unchanged.
		for (DocumentNode child : nodes) {
			if (child == null) {
				throw new NullPointerException();
			}
			if (isNodeAncestor(child)) {
				throw new IllegalArgumentException("A node cannot be its own descendant.");
			}
		}
		for (DocumentNode child : nodes) {
			DocumentNode oldParent = child.parent;
			if (oldParent != null) {
				// Removing a child that sits before the target index shifts the later children
				// down by one, so the index shifts too. Example: moving A of [A, B, C] to index 3
				// removes A, the index becomes 2, and the result is [B, C, A].
				if (oldParent == this) {
					int i = indexOf(child);
					if (i != -1 && index > i) {
						index--;
					}
				}
				oldParent.remove(child);
			}
		}
		int start;
		synchronized (children) {
			// An index of -1, or one past the end, appends.
			if (index < 0 || index > children.size()) {
				index = children.size();
			}
			start = index;
			for (DocumentNode child : nodes) {
				children.add(index++, child);
				child.parent = this;
				// A node that was the root of its own tree loses its Document; from now on
				// getDocument returns the new root's Document.
				child.document = null;
			}
		}
		structureChanged();
		// Example: inserting two nodes at index 1 reports the interval 1 to 2.
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, start, start + nodes.size() - 1));
	}

	/** Removes the child at the given index and returns it. */
	public DocumentNode remove(int index) {
		DocumentNode child;
		synchronized (children) {
			// Vector.remove throws ArrayIndexOutOfBoundsException for an index out of range,
			// before any event is fired.
			child = children.remove(index);
			child.parent = null;
		}
		// This is called on this node, not on the child, because the removed child no longer leads
		// to the document's root.
		structureChanged();
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index));
		return child;
	}

	/** Removes the given child; returns false if it was not a child of this node. */
	public boolean remove(DocumentNode child) {
		int i = indexOf(child);
		if (i == -1) {
			return false;
		}
		remove(i);
		return true;
	}

	/** Removes all children. */
	public void removeAllChildren() {
		int size;
		synchronized (children) {
			size = children.size();
			// An empty list returns without an event, so listeners never see an interval that ends
			// at -1.
			if (size == 0) {
				return;
			}
			for (DocumentNode child : children) {
				child.parent = null;
			}
			children.clear();
		}
		structureChanged();
		fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, size - 1));
	}

	/** Removes this node from its parent, if it has one. */
	public void removeFromParent() {
		DocumentNode p = parent;
		if (p != null) {
			p.remove(this);
		}
	}

	private void structureChanged() {
		DocumentNode root = getRoot();
		// When no Document has been created yet, there is no ID cache to clear.
		if (root.document != null) {
			root.document.structureChanged();
		}
	}

	//==================== listeners

	public void addListDataListener(ListDataListener l) {
		if (listDataListeners == null) {
			listDataListeners = new Vector<ListDataListener>();
		}
		if (!listDataListeners.contains(l)) {
			listDataListeners.add(l);
		}
	}

	public void removeListDataListener(ListDataListener l) {
		if (listDataListeners != null) {
			listDataListeners.remove(l);
		}
	}

	protected void fireListDataEvent(ListDataEvent e) {
		if (listDataListeners == null) {
			return;
		}
		// Copied first so that a listener may add or remove listeners while it is being told.
		ListDataListener[] array = listDataListeners.toArray(new ListDataListener[listDataListeners.size()]);
		for (ListDataListener l : array) {
			// CONTENTS_CHANGED events, which the add and remove methods never fire, go to
			// contentsChanged.
			if (e.getType() == ListDataEvent.INTERVAL_ADDED) {
				l.intervalAdded(e);
			} else if (e.getType() == ListDataEvent.INTERVAL_REMOVED) {
				l.intervalRemoved(e);
			} else {
				l.contentsChanged(e);
			}
		}
	}

	/** Listens to changes of this node's values; the property name is the value's key. */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (propertyListeners == null) {
			propertyListeners = new Vector<PropertyChangeListener>();
		}
		if (!propertyListeners.contains(l)) {
			propertyListeners.add(l);
		}
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		if (propertyListeners != null) {
			propertyListeners.remove(l);
		}
	}

	protected void firePropertyChange(String key, Object oldValue, Object newValue) {
		PropertyChangeEvent e = null;
		if (propertyListeners != null && propertyListeners.size() > 0) {
			e = new PropertyChangeEvent(this, key, oldValue, newValue);
			PropertyChangeListener[] array = propertyListeners.toArray(new PropertyChangeListener[propertyListeners.size()]);
			for (PropertyChangeListener l : array) {
				l.propertyChange(e);
			}
		}
		// The document hears the change even when the node itself has no listeners, and the same
		// event object is reused when one was built.
		DocumentNode root = getRoot();
		if (root.document != null) {
			root.document.nodeValueChanged(e == null ? new PropertyChangeEvent(this, key, oldValue, newValue) : e);
		}
	}

	//==================== values

	/** The value stored under the given key, or null. */
	public Object getValue(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	/**
	 * Stores a value (null removes it) and tells the listeners when it changed.
	 *
	 * @return true if the value changed.
	 */
	public boolean setValue(String key, Object value) {
		Object old;
		synchronized (values) {
			old = values.get(key);
			// This test covers null against null as well as equal values. Example: replacing "A"
			// with another string "A" returns false and fires nothing.
			if (old == value || (old != null && old.equals(value))) {
				return false;
			}
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}
		// Fired outside the lock, so listeners can read or set values without holding it.
		firePropertyChange(key, old, value);
		return true;
	}

	/** The keys of the stored values, in the order they were first set. */
	public Set<String> getValueKeys() {
		synchronized (values) {
			// A snapshot, so callers such as assignValues can set and remove values while
			// iterating over it.
			return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(values.keySet()));
		}
	}

	/** A copy of all stored values. */
	public Map<String, Object> getValues() {
		synchronized (values) {
			return new LinkedHashMap<String, Object>(values);
		}
	}

	/**
	 * Replaces all values of this node with those of another node.
	 *
	 * @param cloneValues whether values that can be cloned are copied rather than shared.
	 */
	public void assignValues(DocumentNode other, boolean cloneValues) {
		Map<String, Object> otherValues = other.getValues();
		// Keys the other node lacks are removed first, then its values are set; each key that
		// really changes fires its own event.
		for (String key : getValueKeys()) {
			if (!otherValues.containsKey(key)) {
				setValue(key, null);
			}
		}
		for (Map.Entry<String, Object> entry : otherValues.entrySet()) {
			Object v = entry.getValue();
			setValue(entry.getKey(), cloneValues ? DocumentNodeUtils.cloneValue(v) : v);
		}
	}

	public Object getTransientValue(String key) {
		synchronized (values) {
			return transientValues == null ? null : transientValues.get(key);
		}
	}

	/** Stores a value that is neither saved nor cloned. */
	public void setTransientValue(String key, Object value) {
		// Guarded by the values lock too, so the map is created only once.
		synchronized (values) {
			if (transientValues == null) {
				transientValues = new HashMap<String, Object>();
			}
			if (value == null) {
				transientValues.remove(key);
			} else {
				transientValues.put(key, value);
			}
		}
	}

	//==================== serialization

	/**
	 * Writes data of a subclass that its fields do not carry; subclasses with a
	 * <code>writeObject</code> method call this. The node's own fields (ID, values, children;
	 * not the parent, so a serialized node comes back as the root of its subtree) are written by
	 * default serialization.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
	}

	/** Reads what {@link #writeObjectData(ObjectOutputStream)} wrote. */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Default reading restores the ID, children and values; the transient fields come back as
		// null or zero and are refilled below.
		in.defaultReadObject();
		uniqueID = uniqueIDCounter.getAndIncrement();
		// Keeps nodes created later from taking an ID this node was saved with.
		reserveID(id);
		for (DocumentNode child : children) {
			// Each child has been fully read by this point, so only its parent link is missing.
			child.parent = this;
		}
	}

	//==================== XML

	/**
	 * Reads the ID and the values of this node. The reader must be at this node's start element;
	 * it is left at the first child element or at this node's end element.
	 */
	protected void loadKeys(StaxDocumentReader docReader, DocumentNodeParseContext context) {
		// This moves the reader forward, so it must be called once, before loadChildren.
		loadKeys(DocumentAttributes.read(docReader, context));
	}

	/** Takes the ID and the values read into the given attributes. */
	protected void loadKeys(DocumentAttributes attr) {
		// Without an "id" attribute the node keeps the ID it got at construction.
		if (attr.getID() != -1) {
			setID(attr.getID());
		}
		for (Map.Entry<String, Object> entry : attr.getValues().entrySet()) {
			setValue(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Reads the ID and values of this node from a tag of the older tree form: an "id" attribute
	 * or sub-tag, and "value" sub-tags.
	 */
	protected void loadKeys(XMLTag tag, Map<String, URL> resources) {
		String idString = tag.getAttribute("id");
		if (idString == null && tag.getTag("id") != null) {
			idString = tag.getTag("id").getValue();
		}
		if (idString != null) {
			// An ID that is not a number throws NumberFormatException.
			setID(Long.parseLong(idString.trim()));
		}
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (VALUE_TAG.equals(t.getName())) {
				String key = t.getAttribute("key");
				Object value = DocumentNodeUtils.decodeValue(t.getAttribute("type"), t.getValue(), resources);
				// Value tags without a key, or whose value cannot be decoded, are skipped.
				if (key != null && value != null) {
					setValue(key, value);
				}
			}
		}
	}

	/**
	 * Reads the child elements of this node until its end element, creating each child through
	 * the context's node factory; the reader is left at this node's end element.
	 *
	 * @param printErrors whether a child that cannot be read is reported on the error stream (it
	 *            is skipped either way).
	 * @param acceptedClass children of other classes are skipped.
	 */
	protected void loadChildren(DocumentNodeParseContext context, boolean printErrors, TaskDescription task,
			StaxDocumentReader docReader, Class<?> acceptedClass) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		while (docReader.isStartElement()) {
			if (task != null) {
				task.checkCancellation();
			}
			// The depth is taken before the factory runs, so finishElement can bring the reader to
			// the end of this child wherever the factory stopped or failed.
			int depth = docReader.getDepth();
			String elementName = docReader.getElementName();
			DocumentNode child = null;
			try {
				child = context.getNodeFactory().createNode(docReader, context, printErrors, task);
			} catch (RuntimeException e) {
				// Cancellation must end the whole read, so it is the one runtime exception that is
				// not swallowed here.
				if (e instanceof com.t4l.UserCancelledException) {
					throw e;
				}
				if (printErrors) {
					System.err.println("DocumentNode: the element <" + elementName + "> could not be read.");
					e.printStackTrace();
				}
			}
			docReader.finishElement(depth);
			if (child != null) {
				if (acceptedClass == null || acceptedClass.isInstance(child)) {
					list.add(child);
				} else if (printErrors) {
					System.err.println("DocumentNode: skipped a " + child.getClass().getName() + " in a "
							+ getClass().getName());
				}
			}
			// Moves to the next sibling element, or to this node's end element, which ends the
			// loop.
			docReader.nextTag();
		}
		// All children are added in one call, so listeners hear a single interval.
		addAll(-1, list);
	}

	/**
	 * Writes this node as an element with its values and children.
	 */
	public void writeXML(XMLStreamWriter out, ResourceManager resources) throws XMLStreamException, IOException {
		out.writeStartElement(getXMLObjectType());
		out.writeAttribute("id", Long.toString(getID()));
		// Values are written before children because DocumentAttributes.read stops at the first
		// element that is not a value element.
		writeKeys(out, resources);
		writeChildren(out, resources);
		out.writeEndElement();
	}

	/**
	 * Writes the values of this node as value elements; values of a type that has no XML form
	 * and cannot be serialized are left out.
	 */
	protected void writeKeys(XMLStreamWriter out, ResourceManager resources) throws XMLStreamException, IOException {
		// getValues returns a copy, so the values lock is not held while writing.
		for (Iterator<Map.Entry<String, Object>> iter = getValues().entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, Object> entry = iter.next();
			String[] encoded = DocumentNodeUtils.encodeValue(entry.getValue(), resources);
			// Values with no text form are left out, so they are absent when the document is read
			// back.
			if (encoded == null) {
				continue;
			}
			out.writeStartElement(VALUE_TAG);
			out.writeAttribute("key", entry.getKey());
			out.writeAttribute("type", encoded[0]);
			out.writeCharacters(encoded[1]);
			out.writeEndElement();
		}
	}

	/** Writes the children of this node. */
	protected void writeChildren(XMLStreamWriter out, ResourceManager resources) throws XMLStreamException, IOException {
		for (DocumentNode child : getChildArray()) {
			child.writeXML(out, resources);
		}
	}
}
