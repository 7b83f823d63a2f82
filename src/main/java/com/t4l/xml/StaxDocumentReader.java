/*
 * Wraps a StAX reader to walk a document's elements while counting depth, which callers use to
 * find their own end tags. The constructor steps past a document element, keeping its attributes,
 * and stops at the root node's start. Callers then use nextTag to step one tag at a time, readTag
 * to take a whole element as an XMLTag tree, and finishElement to skip whatever they did not read.
 * All three keep the depth and the element count in step, and reaching the end of the document
 * closes the stream.
 */
package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a document's XML one element at a time for the nodes that read themselves from it.
 * <P>A document is a <code>&lt;document&gt;</code> element, whose attributes describe it
 * (creator, creator version, internal version, save path), holding the element of the root node;
 * a file whose outer element is anything else is taken as the root node itself. When made, the
 * reader is at the start of the root node's element.
 * <P>Errors of the XML are thrown as {@link XMLException}s.
 */
public class StaxDocumentReader {
	/** The name of the outer element of a document. */
	public static final String DOCUMENT_TAG = "document";

	/** Thrown when the XML cannot be read. */
	public static class XMLException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public XMLException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final InputStream in;
	private final XMLStreamReader reader;
	private final Map<String, String> documentAttributes = new LinkedHashMap<String, String>();
	/**
	 * At a start or end tag this is that element's depth, because the step down for an end tag is
	 * taken only when the reader leaves it.
	 */
	private int depth = 0;
	/**
	 * The number of start tags passed so far. newTag uses it to give each XMLTag its 0-based place
	 * among all elements.
	 */
	private int elementCount = 0;
	private boolean closed = false;

	/**
	 * @param xmlFile the XML.
	 * @param sourceFile the document file the XML came from (may be null).
	 */
	public StaxDocumentReader(File xmlFile, File sourceFile) throws IOException {
		this.in = new BufferedInputStream(new FileInputStream(xmlFile));
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// Coalescing delivers adjacent text and CDATA as one text event.
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			reader = factory.createXMLStreamReader(this.in);
			nextTag();
			if (!isStartElement()) {
				throw new IOException("The XML holds no element.");
			}
			// Any other outer element is itself the root node. The reader stays on it, and there
			// are no document attributes.
			if (DOCUMENT_TAG.equals(getElementName())) {
				for (int i = 0; i < getAttributeCount(); i++) {
					documentAttributes.put(getAttributeName(i), getAttributeValue(i));
				}
				nextTag();
				if (!isStartElement()) {
					throw new IOException("The document is empty.");
				}
			}
		} catch (XMLStreamException e) {
			// Every failure closes the stream before it is rethrown, because no object is returned
			// to close it later. XMLStream and XMLException errors become IOExceptions with the
			// original as the cause.
			close();
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} catch (XMLException e) {
			close();
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/** An attribute of the <code>&lt;document&gt;</code> element, or null. */
	public String getDocumentAttribute(String name) {
		return documentAttributes.get(name);
	}

	/** The name of the application that wrote the document, or null. */
	public String getCreator() {
		return getDocumentAttribute("creator");
	}

	/** The version of the application that wrote the document, or null. */
	public String getCreatorVersion() {
		return getDocumentAttribute("creatorVersion");
	}

	public boolean isStartElement() {
		return !closed && reader.getEventType() == XMLStreamConstants.START_ELEMENT;
	}

	public boolean isEndElement() {
		return !closed && reader.getEventType() == XMLStreamConstants.END_ELEMENT;
	}

	/** True once the end of the document was reached. */
	public boolean isEndOfDocument() {
		return closed || reader.getEventType() == XMLStreamConstants.END_DOCUMENT;
	}

	/** The name of the element whose start or end the reader is at. */
	public String getElementName() {
		return reader.getLocalName();
	}

	/**
	 * The depth of the element whose start or end the reader is at (1 for the outermost element).
	 */
	public int getDepth() {
		return depth;
	}

	public int getAttributeCount() {
		return reader.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return reader.getAttributeLocalName(index);
	}

	public String getAttributeValue(int index) {
		return reader.getAttributeValue(index);
	}

	/** An attribute of the element whose start the reader is at, or null. */
	public String getAttribute(String name) {
		return reader.getAttributeValue(null, name);
	}

	/**
	 * Moves to the next start or end of an element, past text and comments.
	 *
	 * @return true if that is the start of an element.
	 */
	public boolean nextTag() {
		try {
			while (true) {
				// Reaching the end of the document, or finding the reader already closed, closes
				// the stream and returns false on this call and every later one.
				if (isEndOfDocument()) {
					close();
					return false;
				}
				// Leaving an end tag lowers the depth. With <a><b/></a>, a is at depth 1, b's
				// start and end are at 2, and a's end is back at 1.
				if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
					depth--;
				}
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					elementCount++;
					return true;
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					// An end tag also stops the walk, so callers see where their element closes.
					// Because of this, false alone does not distinguish an end tag from the end of
					// the document.
					return false;
				} else if (event == XMLStreamConstants.END_DOCUMENT) {
					close();
					return false;
				}
			}
		} catch (XMLStreamException e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the text of the element whose start the reader is at, which must hold no elements;
	 * the reader is left at its end.
	 */
	public String getElementText() {
		try {
			return reader.getElementText();
		} catch (XMLStreamException e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	/**
	 * Moves to the end of the element of the given depth that the reader is in (or at the end
	 * of).
	 */
	public void finishElement(int elementDepth) {
		// Example: called with 2 while at depth 3, the loop passes the rest of depth 3 and stops
		// at the end tag at depth 2. A depth below the target means that end was already passed.
		while (!isEndOfDocument() && !(isEndElement() && depth == elementDepth)) {
			if (depth < elementDepth) {
				throw new IllegalStateException("The reader has left the element.");
			}
			nextTag();
		}
	}

	/**
	 * Reads the element whose start the reader is at, with all it holds; the reader is left at
	 * its end.
	 */
	public XMLTag readTag() {
		if (!isStartElement()) {
			throw new IllegalStateException("The reader is not at the start of an element.");
		}
		try {
			XMLTag tag = newTag();
			// Reaching an end tag at this depth means the element itself has closed.
			int startDepth = depth;
			XMLTag current = tag;
			while (true) {
				if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
					depth--;
				}
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					depth++;
					elementCount++;
					XMLTag child = newTag();
					current.addTag(child);
					current = child;
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					if (depth == startDepth) {
						return tag;
					}
					// A child's end tag moves the build point back to its parent. The depth for it
					// drops on the next turn of the loop, as in nextTag.
					current = current.getParent();
				} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
						|| event == XMLStreamConstants.SPACE) {
					// All text, including whitespace, is appended to the innermost open tag, in
					// pieces if the parser splits it.
					current.appendValue(reader.getText());
				} else if (event == XMLStreamConstants.END_DOCUMENT) {
					throw new XMLException("The document ended inside <" + tag.getName() + ">", null);
				}
			}
		} catch (XMLStreamException e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	private XMLTag newTag() {
		XMLTag tag = new XMLTag(reader.getLocalName());
		// elementCount already counts this start tag, hence the minus one: the first element of
		// the file gets 0.
		tag.setOffset(elementCount - 1);
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			tag.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		return tag;
	}

	/** Closes the XML. */
	public void close() {
		if (closed) {
			return;
		}
		// Set first, so later calls return at once, and the is* methods then report only the end
		// of the document.
		closed = true;
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (XMLStreamException e) {
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
