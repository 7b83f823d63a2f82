/*
 * Turns XML elements into document nodes. It looks up a node class by the element's name, or for
 * animation members by the attributes, then calls whichever reading constructor that class
 * declares, found by reflection. Every node it creates passes through the registered deprecation
 * filters in the order they were added. Its static initializer registers the single instance with
 * DocumentNodeParseContext, so loading this class is what installs it. A second path builds nodes
 * from tags of the older tree form; it returns null instead of throwing.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Creates the nodes of a document from their XML elements: it maps each element (type) name to
 * the class of node it stands for, and runs the deprecation filters on every node it creates.
 * It is the node factory of {@link DocumentNodeParseContext}.
 */
public class DocumentNodeFactory implements DocumentNodeParseContext.NodeFactory {

	/** Where a member is to be read from. */
	public static abstract class DocumentResource {
	}

	/** A member to be read from the element a StAX reader is at. */
	public static class StaxDocumentResource extends DocumentResource {
		public final StaxDocumentReader docReader;
		public final DocumentNodeParseContext loadContext;

		public StaxDocumentResource(StaxDocumentReader docReader, DocumentNodeParseContext loadContext) {
			this.docReader = docReader;
			this.loadContext = loadContext;
		}
	}

	/** The node classes by lower-case element name. */
	private static final Map<String, String> types = new HashMap<String, String>();
	static {
		types.put("movie", "com.t4l.visual.animation.VisualTreeAnimation");
		types.put(VisualCanvasGroup.XML_TYPE, VisualCanvasGroup.class.getName());
		// "chapter" is an alias that reads into the same class as the canvas group type.
		types.put("chapter", VisualCanvasGroup.class.getName());
		types.put(Pixie3Document.XML_TYPE, Pixie3Document.class.getName());
		types.put(VisualCanvas.XML_TYPE, VisualCanvas.class.getName());
		types.put("transitioncanvas", "com.t4l.visual.TransitionCanvas");
		types.put(AudioTrack.XML_TYPE, AudioTrack.class.getName());
		types.put(AudioEntry.XML_TYPE, AudioEntry.class.getName());
		types.put(VisualImage.XML_TYPE, VisualImage.class.getName());
		types.put(VisualShape.XML_TYPE, VisualShape.class.getName());
		types.put(VisualTextBox.XML_TYPE, VisualTextBox.class.getName());
		types.put(VisualGroup.XML_TYPE, VisualGroup.class.getName());
		types.put(VisualTable.XML_TYPE, VisualTable.class.getName());
	}

	/**
	 * The list is guarded by its own monitor; adding and snapshotting both lock it.
	 */
	private static final List<DeprecationFilter> filters = new ArrayList<DeprecationFilter>();

	/**
	 * Static initializers run in textual order, so types and filters already exist when the
	 * instance is created and registered.
	 */
	private static final DocumentNodeFactory instance = new DocumentNodeFactory();
	static {
		DocumentNodeParseContext.setDefaultNodeFactory(instance);
	}

	/** Adds a filter that runs on every node read from now on, after the filters added before. */
	public static void addDeprecationFilter(DeprecationFilter filter) {
		synchronized (filters) {
			// contains uses equals, so adding an equal filter twice has no effect and it runs only
			// once.
			if (!filters.contains(filter))
				filters.add(filter);
		}
	}

	/** Creates the node for the element the reader is at, running the deprecation filters on it. */
	public DocumentNode createNode(StaxDocumentReader reader, DocumentNodeParseContext context, boolean printErrors,
			TaskDescription task) {
		return createNode(reader, context, printErrors, task, true);
	}

	/**
	 * Creates the node for the element the reader is at; the node reads its element (leaving the
	 * reader inside it or at its end).
	 *
	 * @param applyFilters whether the deprecation filters run on the node
	 * @throws IllegalArgumentException if the element is not of a known type
	 */
	public static DocumentNode createNode(StaxDocumentReader reader, DocumentNodeParseContext context,
			boolean printErrors, TaskDescription task, boolean applyFilters) {
		// Cancellation is checked before every element, so a long read can be stopped between
		// nodes.
		if (task != null)
			task.checkCancellation();
		String type = reader.getElementName();
		DocumentNode node;
		// Every animation member shares one element name, so the attributes are read here to
		// choose the class. They are then passed in, which makes construct use the attribute
		// constructors.
		if (VisualAnimationMember.XML_TYPE.equalsIgnoreCase(type)) {
			DocumentAttributes attr = DocumentAttributes.read(reader, context);
			String className = VisualAnimationMember.getMemberClassName(attr);
			if (className == null)
				throw new IllegalArgumentException("No animation member plays " + attr.getValues());
			node = construct(forName(className), reader, context, attr, printErrors, task);
		} else {
			// Lower-casing uses the English locale, so a default locale with other case rules,
			// such as Turkish dotless i, cannot break the lookup.
			String className = types.get(type.toLowerCase(Locale.ENGLISH));
			if (className == null)
				throw new IllegalArgumentException("Unknown element <" + type + ">");
			node = construct(forName(className), reader, context, null, printErrors, task);
		}
		if (applyFilters) {
			WarningContainer warnings = context == null ? null : context.getWarningContainer();
			DeprecationFilter[] array;
			synchronized (filters) {
				// The snapshot lets filters run without holding the lock, and a filter added
				// during the run does not disturb the loop.
				array = filters.toArray(new DeprecationFilter[filters.size()]);
			}
			for (DeprecationFilter f : array)
				f.filter(node, reader.getCreator(), reader.getCreatorVersion(), warnings);
		}
		return node;
	}

	/**
	 * Reads a member from the element the reader is at: the member itself, or the members of a
	 * canvas made into one.
	 */
	public static VisualMember createVisualMember(StaxDocumentReader reader, DocumentNodeParseContext context,
			TaskDescription task) {
		DocumentNode node = createNode(reader, context, true, task, true);
		// A canvas is not a member itself, so it is converted into one.
		if (node instanceof VisualCanvas)
			return ((VisualCanvas) node).convertToVisualMember(true);
		if (node instanceof VisualMember)
			return (VisualMember) node;
		throw new IllegalArgumentException("A " + node.getClass().getName() + " is not a visual member.");
	}

	private static Class<?> forName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("The class " + className + " is not available.", e);
		}
	}

	/**
	 * Calls the node class's reading constructor, which is one of (reader, context, task),
	 * (reader, resourceName, context, printErrors, task, filter), (attributes, task) or
	 * (attributes).
	 */
	private static DocumentNode construct(Class<?> c, StaxDocumentReader reader, DocumentNodeParseContext context,
			DocumentAttributes attr, boolean printErrors, TaskDescription task) {
		try {
			if (attr == null) {
				// Constructors are tried in a fixed order and the first one found is used. Only if
				// neither reader form exists are the attributes read here, so they are read
				// exactly once.
				Constructor<?> k = find(c, StaxDocumentReader.class, DocumentNodeParseContext.class, TaskDescription.class);
				if (k != null)
					return (DocumentNode) k.newInstance(reader, context, task);
				k = find(c, StaxDocumentReader.class, String.class, DocumentNodeParseContext.class, boolean.class,
						TaskDescription.class, ImageFilter.class);
				if (k != null)
					return (DocumentNode) k.newInstance(reader, null, context, Boolean.valueOf(printErrors), task, null);
				attr = DocumentAttributes.read(reader, context);
			}
			Constructor<?> k = find(c, DocumentAttributes.class, TaskDescription.class);
			if (k != null)
				return (DocumentNode) k.newInstance(attr, task);
			k = find(c, DocumentAttributes.class);
			if (k != null)
				return (DocumentNode) k.newInstance(attr);
			throw new IllegalArgumentException(c.getName() + " has no constructor to read it with.");
		} catch (InvocationTargetException e) {
			// Unwrapping lets a constructor's own runtime exceptions, a cancellation among them,
			// reach the caller unchanged; checked causes are wrapped.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Constructor<?> find(Class<?> c, Class<?>... params) {
		try {
			Constructor<?> k = c.getDeclaredConstructor(params);
			// setAccessible lets protected or private reading constructors be called too, such as
			// the protected one of AbstractVisualGroup.
			k.setAccessible(true);
			return k;
		} catch (NoSuchMethodException e) {
			// Null means this class lacks that form, and construct then tries the next one.
			return null;
		}
	}

	/**
	 * Creates a node from a "child" tag of the older tree form, whose "type" sub-tag names its
	 * kind.
	 *
	 * @param filter a filter applied to the pictures of canvases but not saved; may be null
	 * @return the node, or null when the type is unknown or the node cannot be read
	 */
	public static DocumentNode createNode(XMLTag tag, Map<String, URL> resources, boolean printErrors,
			TaskDescription task, ImageFilter filter) {
		XMLTag typeTag = tag.getTag("type");
		// A missing type tag leaves type null, so every branch below fails and the unknown-type
		// message is printed.
		String type = typeTag == null ? null : typeTag.getValue().trim().toLowerCase(Locale.ENGLISH);
		try {
			// Canvas kinds and audio kinds have their own tag constructors or readers, so they are
			// built directly instead of through the table.
			if ("chapter".equals(type) || VisualCanvasGroup.XML_TYPE.equals(type))
				return new VisualCanvasGroup(tag, resources, null, printErrors, task, filter);
			if (Pixie3Document.XML_TYPE.equals(type))
				return new Pixie3Document(tag, resources, null, printErrors, task, filter);
			if (VisualCanvas.XML_TYPE.equals(type))
				return new VisualCanvas(tag, resources, printErrors, task, filter);
			if ("transitioncanvas".equals(type)) {
				// This class is known only by name, so its tag constructor is found by reflection
				// with the same five parameters.
				Constructor<?> k = find(forName(types.get(type)), XMLTag.class, Map.class, boolean.class,
						TaskDescription.class, ImageFilter.class);
				return (DocumentNode) k.newInstance(tag, resources, Boolean.valueOf(printErrors), task, filter);
			}
			if (AudioTrack.XML_TYPE.equals(type))
				return new AudioTrack(tag, resources, printErrors, task);
			if (AudioEntry.XML_TYPE.equals(type))
				return AudioEntry.read(tag, resources);
			// Any other known type is built with its no-argument constructor and then reads the
			// tag itself. A class that is not a VisualMember falls through to the unknown-type
			// message.
			String className = type == null ? null : types.get(type);
			if (className != null) {
				Object o = forName(className).newInstance();
				if (o instanceof VisualMember) {
					((VisualMember) o).readTag(tag, resources, printErrors, task, filter);
					return (VisualMember) o;
				}
			}
			if (printErrors)
				System.err.println("DocumentNodeFactory: unknown child type \"" + type + "\"");
		} catch (RuntimeException e) {
			// A cancellation is rethrown so the whole read stops. Any other failure only yields
			// null, so one bad child does not end the load.
			if (e instanceof UserCancelledException)
				throw e;
			if (printErrors)
				e.printStackTrace();
		} catch (Exception e) {
			if (printErrors)
				e.printStackTrace();
		}
		return null;
	}
}
