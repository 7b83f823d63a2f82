/*
 * Provides the static helpers that editing and saving code share. Some pick, filter and order
 * arrays of nodes by their place in the tree; others copy mutable values or turn node values into
 * the type-and-text pairs of value elements and back. encodeValue and decodeValue are inverses
 * over the same type names: join writes the numbers that split reads, and pathToString writes the
 * text that parsePath reads. Files and resources go through the ResourceManager on writing and
 * through the entry-name-to-URL map on reading.
 */
package com.t4l.tree;

import com.t4l.awt.SerializableGradientPaint;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for arrays of nodes, and the text form of node values in XML.
 */
public class DocumentNodeUtils {

	/** Copies a collection of nodes into an array. */
	public static DocumentNode[] toDocumentNodeArray(Collection<?> nodes) {
		// Throws ArrayStoreException if an element is not a DocumentNode.
		return nodes.toArray(new DocumentNode[nodes.size()]);
	}

	/** The nodes that are instances of the given class, in an array of that class. */
	@SuppressWarnings("unchecked")
	public static <T> T[] isolateInstancesOf(Object[] nodes, Class<T> c) {
		List<T> list = new ArrayList<T>();
		for (Object node : nodes) {
			if (c.isInstance(node)) {
				list.add(c.cast(node));
			}
		}
		// Array.newInstance gives an array whose runtime type is the class asked for, which a
		// generic array cannot be created as. Every element was checked by isInstance, so the
		// unchecked cast holds.
		return list.toArray((T[]) Array.newInstance(c, list.size()));
	}

	/** The nodes that have no ancestor in the same array, in their order. */
	public static DocumentNode[] filterRootObjects(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : nodes) {
			boolean covered = false;
			for (DocumentNode other : nodes) {
				// A node is dropped when its parent, or any ancestor of its parent, is also in the
				// array. Example: [root, child, grandchild] gives [root].
				if (other != node && node.getParent() != null && node.getParent().isNodeAncestor(other)) {
					covered = true;
					break;
				}
			}
			// Also drops repeats of the same node.
			if (!covered && !list.contains(node)) {
				list.add(node);
			}
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The distinct parents of the given nodes (nodes without a parent add none). */
	public static DocumentNode[] getParents(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode node : nodes) {
			DocumentNode parent = node.getParent();
			if (parent != null && !list.contains(parent)) {
				list.add(parent);
			}
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * A copy of the array sorted in document order (the order of a walk that visits a parent
	 * before its children); nodes of different trees are grouped by tree, in the order each tree
	 * first appears.
	 */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		DocumentNode[] copy = nodes.clone();
		Arrays.sort(copy, new Comparator<DocumentNode>() {
			public int compare(DocumentNode n1, DocumentNode n2) {
				// Example: root A has children B and C, and B has child D. Sorting [C, D, A]
				// compares the paths [A, C], [A, B, D] and [A], which gives [A, D, C].
				if (n1 == n2) {
					return 0;
				}
				// Paths are rebuilt on every comparison, so the cost of sorting grows with tree
				// depth.
				List<DocumentNode> p1 = getPathFromRoot(n1);
				List<DocumentNode> p2 = getPathFromRoot(n2);
				if (p1.get(0) != p2.get(0)) {
					// Trees are ordered by where their first node appears in the input, so each
					// tree's nodes stay together.
					return firstIndexOfTree(nodes, p1.get(0)) - firstIndexOfTree(nodes, p2.get(0));
				}
				for (int i = 1; i < p1.size() && i < p2.size(); i++) {
					if (p1.get(i) != p2.get(i)) {
						DocumentNode parent = p1.get(i - 1);
						// The first differing step is decided by the two children's places under
						// their common parent.
						return parent.indexOf(p1.get(i)) - parent.indexOf(p2.get(i));
					}
				}
				// One path is a prefix of the other, so the ancestor, which has the shorter path,
				// comes first.
				return p1.size() - p2.size();
			}
		});
		return copy;
	}

	/** The index of the first node in the array whose tree has the given root. */
	private static int firstIndexOfTree(DocumentNode[] nodes, DocumentNode root) {
		for (int i = 0; i < nodes.length; i++) {
			if (getPathFromRoot(nodes[i]).get(0) == root) {
				return i;
			}
		}
		return -1;
	}

	/** The nodes from the root down to the given node. */
	private static List<DocumentNode> getPathFromRoot(DocumentNode node) {
		List<DocumentNode> path = new ArrayList<DocumentNode>();
		while (node != null) {
			// Inserting at 0 keeps the root at the front.
			path.add(0, node);
			node = node.getParent();
		}
		return path;
	}

	//==================== values

	/** A copy of a value where one can be made (else the value itself). */
	public static Object cloneValue(Object v) {
		// Mutable geometry values are copied so that two nodes do not share one such object; other
		// values, such as strings and colors, are returned as they are.
		if (v instanceof Rectangle2D) {
			return ((Rectangle2D) v).clone();
		} else if (v instanceof Point2D) {
			return ((Point2D) v).clone();
		} else if (v instanceof AffineTransform) {
			return ((AffineTransform) v).clone();
		} else if (v instanceof Dimension) {
			return ((Dimension) v).clone();
		} else if (v instanceof Insets) {
			return ((Insets) v).clone();
		} else if (v instanceof Path2D) {
			return ((Path2D) v).clone();
		}
		return v;
	}

	/**
	 * The XML form of a value: its type name and its text, or null for a value that has none.
	 * Local files (File values and file: URLs) are added to the resource manager and written as
	 * the resource's name; other serializable values are serialized (their own resources going to
	 * the resource manager too) and written in Base64, linear and radial gradients in a
	 * {@link SerializableGradientPaint} (read back as the gradient).
	 */
	public static String[] encodeValue(Object v, ResourceManager resources) throws IOException {
		// Wrapped first so that the gradient falls through to the Serializable branch below;
		// decodeValue unwraps it.
		if (v instanceof MultipleGradientPaint) {
			v = new SerializableGradientPaint((Paint) v);
		}
		if (v == null) {
			return null;
		} else if (v instanceof String) {
			return new String[] { "string", (String) v };
		} else if (v instanceof Boolean) {
			return new String[] { "boolean", v.toString() };
		} else if (v instanceof Integer) {
			return new String[] { "int", v.toString() };
		} else if (v instanceof Long) {
			return new String[] { "long", v.toString() };
		} else if (v instanceof Float) {
			return new String[] { "float", v.toString() };
		} else if (v instanceof Double) {
			return new String[] { "double", v.toString() };
		} else if (v instanceof Color) {
			Color c = (Color) v;
			// Example: opaque Color(255, 128, 0) is written as "255 128 0 255".
			return new String[] { "color", join(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()) };
		} else if (v instanceof Rectangle) {
			Rectangle r = (Rectangle) v;
			return new String[] { "rectangle", join(r.x, r.y, r.width, r.height) };
		} else if (v instanceof Rectangle2D.Float || v instanceof Rectangle2D.Double) {
			Rectangle2D r = (Rectangle2D) v;
			return new String[] { v instanceof Rectangle2D.Float ? "rect2d.float" : "rect2d.double",
					join(r.getX(), r.getY(), r.getWidth(), r.getHeight()) };
		} else if (v instanceof Point) {
			Point p = (Point) v;
			return new String[] { "point", join(p.x, p.y) };
		} else if (v instanceof Point2D.Float || v instanceof Point2D.Double) {
			Point2D p = (Point2D) v;
			return new String[] { v instanceof Point2D.Float ? "point2d.float" : "point2d.double",
					join(p.getX(), p.getY()) };
		} else if (v instanceof Dimension) {
			Dimension d = (Dimension) v;
			return new String[] { "dimension", join(d.width, d.height) };
		} else if (v instanceof Insets) {
			Insets i = (Insets) v;
			// The order top, left, bottom, right is the order of the Insets constructor that
			// decodeValue calls.
			return new String[] { "insets", join(i.top, i.left, i.bottom, i.right) };
		} else if (v.getClass() == AffineTransform.class) {
			double[] m = new double[6];
			((AffineTransform) v).getMatrix(m);
			return new String[] { "transform", join(m[0], m[1], m[2], m[3], m[4], m[5]) };
		} else if (v.getClass() == Path2D.Float.class || v.getClass() == Path2D.Double.class) {
			return new String[] { v instanceof Path2D.Float ? "path.float" : "path.double", pathToString((Path2D) v) };
		} else if (v.getClass() == GradientPaint.class) {
			GradientPaint g = (GradientPaint) v;
			Color c1 = g.getColor1();
			Color c2 = g.getColor2();
			// Thirteen numbers: both points and both colors, then 1 when the gradient is cyclic.
			return new String[] { "gradient", join(g.getPoint1().getX(), g.getPoint1().getY(), c1.getRed(), c1.getGreen(),
					c1.getBlue(), c1.getAlpha(), g.getPoint2().getX(), g.getPoint2().getY(), c2.getRed(), c2.getGreen(),
					c2.getBlue(), c2.getAlpha(), g.isCyclic() ? 1 : 0) };
		} else if (v.getClass() == Font.class) {
			Font f = (Font) v;
			// Example: a bold 12-point Dialog font gives "Dialog,1,12.0". decodeValue splits at
			// the last two commas, so a font name that contains a comma still reads back.
			return new String[] { "font", f.getName() + "," + f.getStyle() + "," + f.getSize2D() };
		} else if (v instanceof File && resources != null) {
			return new String[] { "file", resources.addResource(((File) v).getName(), new FileResourceWriter((File) v)) };
		} else if (v instanceof URL && "file".equals(((URL) v).getProtocol()) && resources != null) {
			File f = toFile((URL) v);
			// A file: URL that does not name a regular file, such as a folder or a missing file,
			// is kept as a plain URL.
			if (f != null && f.isFile()) {
				return new String[] { "resource", resources.addResource(f.getName(), new FileResourceWriter(f)) };
			}
			return new String[] { "url", v.toString() };
		} else if (v instanceof URL) {
			return new String[] { "url", v.toString() };
		} else if (v instanceof Enum) {
			Enum<?> e = (Enum<?>) v;
			// getDeclaringClass gives the enum class even for a constant that has its own body.
			return new String[] { "enum", e.getDeclaringClass().getName() + "." + e.name() };
		} else if (v instanceof Serializable) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// ResourceAwareOutputStream is used when there is a manager, so resources inside the
			// serialized object are stored too.
			ObjectOutputStream out = resources == null ? new ObjectOutputStream(bytes)
					: new ResourceAwareOutputStream(bytes, resources);
			try {
				out.writeObject(v);
			} catch (java.io.NotSerializableException e) {
				System.err.println("DocumentNodeUtils: a " + v.getClass().getName() + " could not be saved: "
						+ e.getMessage());
				return null;
			}
			out.close();
			return new String[] { "serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()) };
		}
		return null;
	}

	/**
	 * The value of the given type and text (see {@link #encodeValue(Object, ResourceManager)}),
	 * with resource names looked up in the given map; null when it cannot be read.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object decodeValue(String type, String text, Map<String, URL> resources) {
		// A value element with no type or no text gives null, so the caller drops it.
		if (type == null || text == null) {
			return null;
		}
		try {
			if (type.equals("string")) {
				// String text is kept untrimmed because its spaces are part of the value; numbers
				// are trimmed.
				return text;
			} else if (type.equals("boolean")) {
				return Boolean.valueOf(text.trim());
			} else if (type.equals("int")) {
				return Integer.valueOf(text.trim());
			} else if (type.equals("long")) {
				return Long.valueOf(text.trim());
			} else if (type.equals("float")) {
				return Float.valueOf(text.trim());
			} else if (type.equals("double")) {
				return Double.valueOf(text.trim());
			} else if (type.equals("color")) {
				double[] d = split(text, 4);
				return new Color((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			} else if (type.equals("rectangle")) {
				double[] d = split(text, 4);
				return new Rectangle((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			} else if (type.equals("rect2d.float")) {
				double[] d = split(text, 4);
				return new Rectangle2D.Float((float) d[0], (float) d[1], (float) d[2], (float) d[3]);
			} else if (type.equals("rect2d.double")) {
				double[] d = split(text, 4);
				return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
			} else if (type.equals("point")) {
				double[] d = split(text, 2);
				return new Point((int) d[0], (int) d[1]);
			} else if (type.equals("point2d.float")) {
				double[] d = split(text, 2);
				return new Point2D.Float((float) d[0], (float) d[1]);
			} else if (type.equals("point2d.double")) {
				double[] d = split(text, 2);
				return new Point2D.Double(d[0], d[1]);
			} else if (type.equals("dimension")) {
				double[] d = split(text, 2);
				return new Dimension((int) d[0], (int) d[1]);
			} else if (type.equals("insets")) {
				double[] d = split(text, 4);
				return new Insets((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
			} else if (type.equals("transform")) {
				return new AffineTransform(split(text, 6));
			} else if (type.equals("path.float") || type.equals("path.double")) {
				// Both path types share one parser, and the flag picks float or double storage.
				return parsePath(text, type.equals("path.float"));
			} else if (type.equals("gradient")) {
				double[] d = split(text, 13);
				return new GradientPaint((float) d[0], (float) d[1], new Color((int) d[2], (int) d[3], (int) d[4],
						(int) d[5]), (float) d[6], (float) d[7], new Color((int) d[8], (int) d[9], (int) d[10],
						(int) d[11]), d[12] != 0);
			} else if (type.equals("font")) {
				int i = text.lastIndexOf(',');
				int j = text.lastIndexOf(',', i - 1);
				// The font is created at size 1 and then given the float size with deriveFont, so
				// a fractional size such as 10.5 survives.
				Font f = new Font(text.substring(0, j), Integer.parseInt(text.substring(j + 1, i).trim()), 1);
				return f.deriveFont(Float.parseFloat(text.substring(i + 1).trim()));
			} else if (type.equals("url")) {
				return new URL(text.trim());
			} else if (type.equals("resource") || type.equals("file")) {
				URL url = resources == null ? null : resources.get(text.trim());
				if (url == null) {
					System.err.println("DocumentNodeUtils: missing resource \"" + text.trim() + "\"");
					return null;
				}
				// "file" values come back as File objects and "resource" values as URLs, matching
				// how they were written.
				return type.equals("file") ? toFile(url) : url;
			} else if (type.equals("enum")) {
				int i = text.lastIndexOf('.');
				// lastIndexOf splits off the constant name; nested enum classes use '$' in their
				// binary names, so the class part holds no extra dot.
				Class c = Class.forName(text.substring(0, i).trim());
				return Enum.valueOf(c, text.substring(i + 1).trim());
			} else if (type.equals("serialized")) {
				byte[] bytes = Base64.getDecoder().decode(text.trim());
				// Files inside the serialized object are found by entry name in the local-file
				// form of the resource map.
				ObjectInputStream in = new ResourceAwareInputStream(new ByteArrayInputStream(bytes),
						toFileMap(resources));
				try {
					Object o = in.readObject();
					// Unwraps what encodeValue wrapped.
					return o instanceof SerializableGradientPaint ? ((SerializableGradientPaint) o).getPaint() : o;
				} finally {
					in.close();
				}
			}
			// Reached only for an unknown type name.
			System.err.println("DocumentNodeUtils: unknown value type \"" + type + "\"");
		} catch (Exception e) {
			System.err.println("DocumentNodeUtils: a value of type \"" + type + "\" could not be read.");
			e.printStackTrace();
		}
		return null;
	}

	/** The file of a file: URL, or null for other URLs. */
	public static File toFile(URL url) {
		if (!"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			// When the URL is not a valid file URI, its path text is used as it stands.
			return new File(url.getPath());
		} catch (IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	/** The entries of a resource map that are local files. */
	public static Map<String, File> toFileMap(Map<String, URL> resources) {
		Map<String, File> map = new HashMap<String, File>();
		if (resources != null) {
			for (Map.Entry<String, URL> entry : resources.entrySet()) {
				File f = toFile(entry.getValue());
				// URLs that are not file: URLs have no File and are left out.
				if (f != null) {
					map.put(entry.getKey(), f);
				}
			}
		}
		return map;
	}

	/**
	 * The text form of a path: its winding rule ("nonzero" or "evenodd") followed by its
	 * segments as in SVG ("M x y", "L x y", "Q x1 y1 x y", "C x1 y1 x2 y2 x y", "Z").
	 */
	private static String pathToString(Path2D path) {
		// Example: a 10 by 10 square at the origin becomes "nonzero M 0 0 L 10 0 L 10 10 L 0 10
		// Z".
		StringBuilder sb = new StringBuilder(path.getWindingRule() == Path2D.WIND_EVEN_ODD ? "evenodd" : "nonzero");
		double[] c = new double[6];
		for (PathIterator i = path.getPathIterator(null); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				sb.append(" M ").append(join(c[0], c[1]));
			} else if (k == PathIterator.SEG_LINETO) {
				sb.append(" L ").append(join(c[0], c[1]));
			} else if (k == PathIterator.SEG_QUADTO) {
				sb.append(" Q ").append(join(c[0], c[1], c[2], c[3]));
			} else if (k == PathIterator.SEG_CUBICTO) {
				sb.append(" C ").append(join(c[0], c[1], c[2], c[3], c[4], c[5]));
			} else {
				sb.append(" Z");
			}
		}
		return sb.toString();
	}

	private static Path2D parsePath(String text, boolean floatPrecision) {
		String[] t = text.trim().split("\\s+");
		Path2D path = floatPrecision ? new Path2D.Float() : new Path2D.Double();
		// Any first token other than "evenodd" gives the non-zero rule.
		path.setWindingRule("evenodd".equals(t[0]) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		int i = 1;
		while (i < t.length) {
			String op = t[i++];
			if (op.equals("M")) {
				// Too few numbers after an operator throw ArrayIndexOutOfBoundsException, which
				// decodeValue reports.
				path.moveTo(Double.parseDouble(t[i]), Double.parseDouble(t[i + 1]));
				i += 2;
			} else if (op.equals("L")) {
				path.lineTo(Double.parseDouble(t[i]), Double.parseDouble(t[i + 1]));
				i += 2;
			} else if (op.equals("Q")) {
				path.quadTo(Double.parseDouble(t[i]), Double.parseDouble(t[i + 1]), Double.parseDouble(t[i + 2]),
						Double.parseDouble(t[i + 3]));
				i += 4;
			} else if (op.equals("C")) {
				path.curveTo(Double.parseDouble(t[i]), Double.parseDouble(t[i + 1]), Double.parseDouble(t[i + 2]),
						Double.parseDouble(t[i + 3]), Double.parseDouble(t[i + 4]), Double.parseDouble(t[i + 5]));
				i += 6;
			} else if (op.equals("Z")) {
				path.closePath();
			} else {
				throw new IllegalArgumentException("Unknown path segment \"" + op + "\"");
			}
		}
		return path;
	}

	private static String join(double... numbers) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numbers.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			double d = numbers[i];
			// Whole numbers below 1e15 are written without a fraction, a range where the cast to
			// long is exact. Example: join(12.0, 2.5) gives "12 2.5".
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(d);
			}
		}
		return sb.toString();
	}

	private static double[] split(String text, int count) {
		// Numbers may be separated by spaces, commas or both; trimming first keeps a leading space
		// from making an empty first part. Example: " 1, 2,3 4" gives four numbers.
		String[] parts = text.trim().split("[\\s,]+");
		// A wrong count throws, and decodeValue turns that into null.
		if (parts.length != count) {
			throw new IllegalArgumentException("Expected " + count + " numbers: \"" + text + "\"");
		}
		double[] d = new double[count];
		for (int i = 0; i < count; i++) {
			d[i] = Double.parseDouble(parts[i]);
		}
		return d;
	}
}
