/*
 * Holds one XML element as a tree node. Attributes keep the order they were set in, text is built
 * up in pieces through appendValue, and addTag links parent and child in both directions. The
 * offset is set by package code through setOffset and read back through the static
 * getOffsetFromRoot. toString writes the whole subtree as markup by recursing into the children.
 */
package com.t4l.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element held in memory with its attributes, its text and its child elements.
 */
public class XMLTag {
	private final String name;
	/**
	 * A LinkedHashMap, so attributes are iterated and printed in the order they were first set.
	 * Setting a name again replaces its value but keeps its first position.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XMLTag> tags = new ArrayList<XMLTag>();
	/**
	 * A builder, so text that arrives in several pieces (for example before and after child
	 * elements) is joined without copying on each append.
	 */
	private final StringBuilder value = new StringBuilder();
	private XMLTag parent;
	/** The number of elements that came before this one in its document. */
	private int offset;

	public XMLTag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The text directly inside this element. */
	public String getValue() {
		return value.toString();
	}

	public void appendValue(String text) {
		value.append(text);
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public void setAttribute(String attributeName, String attributeValue) {
		attributes.put(attributeName, attributeValue);
	}

	public Map<String, String> getAttributes() {
		// Returns a copy, so changes to the returned map never reach this tag.
		return new LinkedHashMap<String, String>(attributes);
	}

	public int getTagCount() {
		return tags.size();
	}

	public XMLTag getTag(int index) {
		return tags.get(index);
	}

	/** The first child element of the given name (compared ignoring case), or null. */
	public XMLTag getTag(String tagName) {
		for (XMLTag t : tags) {
			if (t.name.equalsIgnoreCase(tagName)) {
				return t;
			}
		}
		return null;
	}

	public void addTag(XMLTag tag) {
		// The tag is not taken out of any earlier parent's list. A tag added to two parents shows
		// up in both, but getParent reports only the later one.
		tags.add(tag);
		tag.parent = this;
	}

	public XMLTag getParent() {
		return parent;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * The number of elements that come before the given one in its document (0 for the root),
	 * which readers use as a measure of progress.
	 */
	public static int getOffsetFromRoot(XMLTag tag) {
		return tag.offset;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name);
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(e.getValue()).append('"');
		}
		sb.append('>');
		// The text is trimmed and printed before any child, so text that was interleaved with
		// children comes out as one piece. For example, name x with value "  a " and one child b
		// prints <x>a<b></b></x>.
		sb.append(value.toString().trim());
		for (XMLTag t : tags) {
			sb.append(t);
		}
		sb.append("</").append(name).append('>');
		return sb.toString();
	}
}
