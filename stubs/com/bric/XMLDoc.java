/*
 * Stand-in for com.bric.XMLDoc, outside code that no registry serves. Written
 * from its caller (com.t4l.vb.VBAnimation, reading preferences.xml and main.xml
 * of a VBD document) with only the members it uses.
 */
package com.bric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A flat XML document of key/value pairs: each child element of the root is
 * one pair, keyed by its <code>key</code> attribute (or, without one, by its
 * tag name), its text being the value. For example
 * <code>&lt;vbd&gt;&lt;entry key="file count"&gt;3&lt;/entry&gt;&lt;/vbd&gt;</code>.
 */
public class XMLDoc {
	private final Hashtable<String, String> table = new Hashtable<String, String>();

	/**
	 * Reads the document to the end of <code>in</code>, without closing it
	 * (it may be one entry of a zip stream).
	 */
	public XMLDoc(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			root = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(bytes.toByteArray()))
					.getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException e2 = new IOException("Unreadable XML document: " + e.getMessage());
			e2.initCause(e);
			throw e2;
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element) {
				Element e = (Element) node;
				String key = e.hasAttribute("key") ? e.getAttribute("key") : e.getTagName();
				table.put(key, e.getTextContent().trim());
			}
		}
	}

	/** @return the pairs read, key to value (both Strings). */
	public Hashtable getHashtable() {
		return table;
	}
}
