/*
 * Makes a fresh non-validating, namespace-unaware DOM builder for each parse and each new
 * document, with external entities and external DTD loading switched off.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creates and parses DOM documents.
 */
public class DomFactory {

	private DomFactory() {
	}

	private static DocumentBuilder createBuilder() throws ParserConfigurationException {
		// A new factory and builder on every call, because one DocumentBuilder may not be used by
		// two threads at once.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// external entities are not resolved while parsing
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// no external DTD is fetched while parsing
		try {
			// This is a Xerces feature name, and the try keeps parsers that reject it usable.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not know this feature: it loads no DTD anyway
		}
		return factory.newDocumentBuilder();
	}

	/**
	 * Parses an XML document. The stream is not closed.
	 */
	public static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		return createBuilder().parse(in);
	}

	/**
	 * @return a new empty document.
	 */
	public static Document newDocument() throws ParserConfigurationException {
		return createBuilder().newDocument();
	}
}
