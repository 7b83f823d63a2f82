/*
 * Saves a node inside a document element. writeXML first copies the meta information onto the node
 * as values, then writes it as the element's attributes, and then has the node write itself
 * inside. StaxDocumentReader reads those attributes back under the same names.
 */
package com.t4l.xml;

import com.t4l.doc.MetaInfo;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A node to be saved as a document, with the document's meta information. The XML is a
 * <code>&lt;document&gt;</code> element whose attributes are the meta information, holding the
 * node's element. The root node also gets the meta information as its values "creator",
 * "creator_version", "internal_version" and "save_path", which readers of the node look at.
 */
public class XMLDocumentWrapper {
	private final DocumentNode node;
	private final MetaInfo metaInfo;

	/**
	 * @param name the name of the document.
	 * @param savePath where the document is saved.
	 */
	public XMLDocumentWrapper(DocumentNode node, String name, String savePath) {
		this(node, new MetaInfo(name, savePath));
	}

	public XMLDocumentWrapper(DocumentNode node, MetaInfo metaInfo) {
		if (node == null) {
			throw new NullPointerException();
		}
		this.node = node;
		this.metaInfo = metaInfo;
	}

	public DocumentNode getNode() {
		return node;
	}

	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	/** Writes the document element. */
	public void writeXML(XMLStreamWriter out, ResourceManager resources) throws XMLStreamException, IOException {
		// These values are set before the node writes itself and stay on the node afterwards. The
		// creator version value is named creator_version here, while its attribute is
		// creatorVersion.
		node.setValue("creator", metaInfo.getCreator());
		node.setValue("creator_version", metaInfo.getCreatorVersion());
		node.setValue("internal_version", new Float(metaInfo.getInternalVersion()));
		node.setValue("save_path", metaInfo.getSavePath());

		// Attributes must come right after the start tag, so all of them are written before
		// node.writeXML adds child content.
		out.writeStartElement(StaxDocumentReader.DOCUMENT_TAG);
		writeAttribute(out, "creator", metaInfo.getCreator());
		writeAttribute(out, "creatorVersion", metaInfo.getCreatorVersion());
		writeAttribute(out, "internal_version", Float.toString(metaInfo.getInternalVersion()));
		writeAttribute(out, "name", metaInfo.getName());
		writeAttribute(out, "save_path", metaInfo.getSavePath());
		node.writeXML(out, resources);
		out.writeEndElement();
	}

	private static void writeAttribute(XMLStreamWriter out, String name, String value) throws XMLStreamException {
		// A null value leaves the attribute out, and the reader then returns null for it.
		if (value != null) {
			out.writeAttribute(name, value);
		}
	}
}
