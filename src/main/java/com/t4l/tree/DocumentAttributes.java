/*
 * Reads a node's element header into a holder so the node can be built from it. read takes the
 * "id" attribute, keeps every other attribute as a string value, then decodes the leading value
 * elements through DocumentNodeUtils. DocumentNode's constructor passes the result to loadKeys,
 * and the reader stays with the holder so the node can go on to read its children.
 */
package com.t4l.tree;

import com.t4l.xml.StaxDocumentReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ID and values of a node as read from its XML element, before the node is created; a node
 * constructor that takes them gets its values in place first (see
 * {@link DocumentNode#DocumentNode(DocumentAttributes)}).
 */
public class DocumentAttributes {
	private final long id;
	private final Map<String, Object> values;
	private final StaxDocumentReader reader;
	private final DocumentNodeParseContext context;

	public DocumentAttributes(long id, Map<String, Object> values, StaxDocumentReader reader,
			DocumentNodeParseContext context) {
		this.id = id;
		this.values = values;
		this.reader = reader;
		this.context = context;
	}

	/**
	 * Reads the "id" attribute and the value elements of the element the reader is at. Other
	 * attributes of the element are taken as string values. The reader is left at the first
	 * child element or at the element's end.
	 */
	public static DocumentAttributes read(StaxDocumentReader reader, DocumentNodeParseContext context) {
		if (!reader.isStartElement()) {
			throw new IllegalStateException("The reader is not at the start of an element.");
		}
		// -1 marks an element without an "id" attribute; loadKeys then keeps the ID the node got
		// when it was created.
		long id = -1;
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			String name = reader.getAttributeName(i);
			String value = reader.getAttributeValue(i);
			if ("id".equals(name)) {
				id = Long.parseLong(value.trim());
			} else {
				values.put(name, value);
			}
		}
		// Only value elements directly after the start tag are read; the loop stops at the first
		// other element, which is the first child node, or at the end element.
		reader.nextTag();
		while (reader.isStartElement() && DocumentNode.VALUE_TAG.equals(reader.getElementName())) {
			String key = reader.getAttribute("key");
			String valueType = reader.getAttribute("type");
			String text = reader.getElementText();
			// Without a context there is no resource map, so resource and file values decode to
			// null and are dropped.
			Object value = DocumentNodeUtils.decodeValue(valueType, text, context == null ? null : context
					.getResources());
			if (key != null && value != null) {
				// A value element with the same key as an attribute replaces it and keeps the
				// attribute's place in the map order.
				values.put(key, value);
			}
			reader.nextTag();
		}
		return new DocumentAttributes(id, values, reader, context);
	}

	/** The ID read, or -1. */
	public long getID() {
		return id;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	/** The reader, at the first child element or the end of the element. */
	public StaxDocumentReader getReader() {
		return reader;
	}

	public DocumentNodeParseContext getContext() {
		return context;
	}
}
