/*
 * Changes nothing in how a canvas group reads or paints; it only answers a different XML type, so
 * a document read from a pixie3 element is written back under that name. Each reading form passes
 * straight to the matching VisualCanvasGroup constructor.
 */
package com.t4l.visual;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.Map;

/**
 * A scene that came from a Pixie 3 document: a group of canvases saved under its own type so
 * that it is written back as it was read.
 */
public class Pixie3Document extends VisualCanvasGroup {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "pixie3";

	public Pixie3Document(Pixie3Document other) {
		super(other);
	}

	/**
	 * This is the (reader, context, task) form that DocumentNodeFactory tries first, so pixie3
	 * elements are read through it.
	 */
	public Pixie3Document(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription task) {
		super(docReader, context, task);
	}

	/** Reads the document from a tag of the older tree form (see VisualCanvasGroup). */
	public Pixie3Document(XMLTag tag, Map<String, URL> resources, String resourceName, boolean printErrors,
			TaskDescription task, ImageFilter filter) {
		super(tag, resources, resourceName, printErrors, task, filter);
	}

	/**
	 * A copy is made with this class's copy constructor, so it stays a Pixie3Document and keeps
	 * the pixie3 type.
	 */
	public DocumentNode cloneNode() {
		return new Pixie3Document(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}
}
