package com.t4l.xml;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Reads a document stored as XML with resources beside it.
 */
public interface XMLReader {

	/** Reads the document. */
	void read() throws IOException;

	/** The resources read, by entry name, as URLs of local copies. */
	Map<String, URL> getResourceMap();

	/** A reader that gives the document's XML to a {@link StaxDocumentReader}. */
	public interface XMLSaxReader extends XMLReader {
		/** The reader of the document's XML, once {@link #read()} has run. */
		StaxDocumentReader getDocumentReader();
	}
}
