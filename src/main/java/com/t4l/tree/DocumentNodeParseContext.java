/*
 * Gathers what reading a document needs. It holds the resource map that
 * DocumentNodeUtils.decodeValue uses for file and resource values, the NodeFactory through which
 * DocumentNode.loadChildren creates every child, and a warning container. The factory comes from a
 * static default that the application's factory class sets when it is initialized.
 * getDefaultNodeFactory forces that initialization on first use, and each context keeps the
 * factory it first got.
 */
package com.t4l.tree;

import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.xml.StaxDocumentReader;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * What the nodes of a document need while they are read from XML: the resources stored beside
 * the XML (entry name to URL of the unpacked file), the factory that creates a node for each
 * element, and where warnings go.
 */
public class DocumentNodeParseContext {

	/**
	 * Creates the node for the element the reader is at (by its name, the node's XML type). The
	 * node reads its element, leaving the reader inside it or at its end element, never past it;
	 * the caller then moves on past the element. A factory may also run checks on each node it
	 * made (such as the application's deprecation filters, with the reader's creator and
	 * version, reporting to the context's warning container).
	 * <P>The application's factory registers itself with
	 * {@link DocumentNodeParseContext#setDefaultNodeFactory(NodeFactory)} when its class is
	 * loaded.
	 */
	public interface NodeFactory {
		DocumentNode createNode(StaxDocumentReader reader, DocumentNodeParseContext context, boolean printErrors,
				TaskDescription task);
	}

	/** The class that registers the application's node factory when it is loaded. */
	private static final String DEFAULT_FACTORY_CLASS = "com.t4l.visual.DocumentNodeFactory";

	/**
	 * Shared by all contexts that have no factory of their own; it is written and read under the
	 * class lock.
	 */
	private static NodeFactory defaultNodeFactory;

	/** Sets the node factory that new contexts use. */
	public static synchronized void setDefaultNodeFactory(NodeFactory factory) {
		defaultNodeFactory = factory;
	}

	/**
	 * The node factory that new contexts use; when none was set, the application's factory class
	 * is loaded so that it registers itself.
	 */
	public static NodeFactory getDefaultNodeFactory() {
		// The lock is released while the class loads, and the class's static initializer then
		// calls setDefaultNodeFactory.
		synchronized (DocumentNodeParseContext.class) {
			if (defaultNodeFactory != null) {
				return defaultNodeFactory;
			}
		}
		try {
			// Passing true makes the class initialize, which is what registers the factory; a
			// class that is already initialized is not initialized again.
			Class.forName(DEFAULT_FACTORY_CLASS, true, DocumentNodeParseContext.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No node factory was set.", e);
		}
		synchronized (DocumentNodeParseContext.class) {
			// The class loaded but registered no factory.
			if (defaultNodeFactory == null) {
				throw new IllegalStateException("No node factory was set.");
			}
			return defaultNodeFactory;
		}
	}

	private final Map<String, URL> resources;
	private NodeFactory nodeFactory;
	private WarningContainer warningContainer;

	/**
	 * @param sourceName the name (for example the URL) of the document being read.
	 * @param resources the resources of the document, by entry name; may be null.
	 */
	public DocumentNodeParseContext(String sourceName, Map<String, URL> resources) {
		// A null map becomes an empty one, so lookups need no null test.
		this.resources = resources == null ? new HashMap<String, URL>() : resources;
	}

	/** The resources of the document, by entry name. */
	public Map<String, URL> getResources() {
		return resources;
	}

	public NodeFactory getNodeFactory() {
		if (nodeFactory == null) {
			// The default is taken once, so a later setDefaultNodeFactory does not change a
			// context already in use.
			nodeFactory = getDefaultNodeFactory();
		}
		return nodeFactory;
	}

	/** Where warnings found while reading go; may be null. */
	public WarningContainer getWarningContainer() {
		return warningContainer;
	}

	public void setWarningContainer(WarningContainer warningContainer) {
		this.warningContainer = warningContainer;
	}
}
