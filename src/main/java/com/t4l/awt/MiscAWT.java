/*
 * Gathers static helpers that share only the cache-file marker and one lazily made RTF kit. The
 * thread helpers send work to or away from the event dispatch thread, then either unwrap what it
 * throws for the caller or report it. The painting helpers measure objects by kind, make an ARGB
 * image of their combined bounds, and paint each object on its own Graphics copy. The cache
 * methods write a header and then deflated big-endian ARGB rows; the uncache methods read the
 * header through openCache before the rows, so both sides must keep that order.
 */
package com.t4l.awt;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * AWT and Swing helpers: running code on or off the event dispatch thread, colors and paints,
 * shape bounds, painting objects into images, focus rings, image transforms, and a compact
 * file format that moves images out of memory (see {@link #cache(BufferedImage, File)}).
 */
public class MiscAWT {

	/**
	 * Work that returns a value, for {@link MiscAWT#invokeAndWait(Invocation)}. As a
	 * <code>Runnable</code>, running it calls {@link #invoke()} and keeps the result.
	 */
	public static abstract class Invocation<T> implements Runnable {
		/**
		 * Set by run on whichever thread runs it, and read by invokeAndWait only after that run
		 * has finished; it stays null until then.
		 */
		private T result;

		/** Does the work. */
		public abstract T invoke();

		public void run() {
			result = invoke();
		}
	}

	// ---------------------------------------------------------------------------------------
	// threads
	// ---------------------------------------------------------------------------------------

	/** Queues the runnable on the event dispatch thread (even when called from that thread). */
	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Runs the runnable on the event dispatch thread and waits for it (at once when called from
	 * that thread). What the runnable throws is thrown here; a checked exception is wrapped in a
	 * RuntimeException.
	 */
	public static void invokeAndWait(Runnable r) {
		// Running directly is needed because SwingUtilities.invokeAndWait throws an Error when it
		// is called on the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			// An unchecked cause is thrown as itself, so callers see the runnable's own exception
			// rather than the InvocationTargetException wrapper.
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// before giving up on the wait.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the invocation on the event dispatch thread, waits for it and returns its result.
	 *
	 * @see #invokeAndWait(Runnable)
	 */
	public static <T> T invokeAndWait(Invocation<T> invocation) {
		// The cast selects the Runnable overload; without it, the call would resolve to this
		// method again and recurse.
		invokeAndWait((Runnable) invocation);
		// When this line is reached, run has already completed, either inline or before
		// SwingUtilities.invokeAndWait returned; if invoke threw, the exception has propagated and
		// this line is never reached.
		return invocation.result;
	}

	/**
	 * Runs the runnable on the event dispatch thread; an exception it throws is reported through
	 * {@link ErrorManager} and not passed on.
	 *
	 * @see #runInEventDispatchThread(boolean, boolean, Runnable)
	 */
	public static void runInEventDispatchThread(boolean wait, Runnable r) {
		runInEventDispatchThread(wait, false, r);
	}

	/**
	 * Runs the runnable on the event dispatch thread: at once when called from that thread,
	 * else queued.
	 *
	 * @param wait whether a caller on another thread waits until the runnable has run.
	 * @param rethrow if true, an exception the runnable throws is thrown to a caller that runs
	 *        it or waits for it; if false it is reported through {@link ErrorManager}.
	 */
	public static void runInEventDispatchThread(boolean wait, final boolean rethrow, final Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			// On the event dispatch thread the wait flag has no effect: the runnable always
			// finishes before this method returns.
			run(r, rethrow);
		} else if (wait) {
			// With rethrow true, the exception crosses back to the caller because invokeAndWait
			// unwraps it.
			invokeAndWait(new Runnable() {
				public void run() {
					MiscAWT.run(r, rethrow);
				}
			});
		} else {
			// When the runnable is queued without waiting, a rethrown exception surfaces on the
			// event dispatch thread, not in the caller.
			invokeLater(new Runnable() {
				public void run() {
					MiscAWT.run(r, rethrow);
				}
			});
		}
	}

	private static void run(Runnable r, boolean rethrow) {
		if (rethrow) {
			r.run();
			return;
		}
		try {
			r.run();
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	/**
	 * Runs the runnable away from the event dispatch thread: at once when called from another
	 * thread, else on a new thread.
	 *
	 * @param wait whether a caller on the event dispatch thread waits for the new thread to
	 *        finish (which blocks the user interface meanwhile).
	 */
	public static void runOffEventDispatchThread(boolean wait, Runnable r) {
		// Off the event dispatch thread, the runnable runs on the caller's thread, so wait has no
		// effect and exceptions reach the caller directly.
		if (!SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		Thread thread = new Thread(r, "MiscAWT: off the event dispatch thread");
		// Anything the new thread throws stays on that thread; the caller is never told about it.
		thread.start();
		if (wait) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and leaves the caller's interrupt flag set; the
				// new thread keeps running.
				Thread.currentThread().interrupt();
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// colors and paints
	// ---------------------------------------------------------------------------------------

	/**
	 * @param fraction how much of the second color to take, from 0 (only the first) to 1 (only
	 *        the second).
	 * @return the mix of two colors (alpha included).
	 */
	public static Color blendColors(Color c1, Color c2, float fraction) {
		// Clamping keeps every channel within 0..255. For example, fraction 0.25 with red values
		// 200 and 40 gives round(200 * 0.75 + 40 * 0.25) = 160.
		float f = Math.max(0f, Math.min(1f, fraction));
		float g = 1f - f;
		return new Color(Math.round(c1.getRed() * g + c2.getRed() * f), Math.round(c1.getGreen() * g + c2.getGreen() * f),
				Math.round(c1.getBlue() * g + c2.getBlue() * f), Math.round(c1.getAlpha() * g + c2.getAlpha() * f));
	}

	/**
	 * @return the color the look and feel gives the key (for example "Panel.background"), or the
	 *         default.
	 */
	public static Color getColor(String key, Color defaultColor) {
		Color c = UIManager.getColor(key);
		return c == null ? defaultColor : c;
	}

	/**
	 * @return a paint that changing this one cannot affect: the paint itself when it cannot be
	 *         changed (colors, gradients), a texture with a copy of its image, the result of a
	 *         public <code>clone()</code>, or a serialized copy; else the paint itself.
	 */
	public static Paint clonePaint(Paint p) {
		if (p == null || p instanceof Color || p instanceof GradientPaint || p instanceof java.awt.MultipleGradientPaint)
			return p;
		// Testing for the exact class keeps subclasses, which may carry more state, out of this
		// branch; they go on to clone or serialization.
		if (p instanceof TexturePaint && p.getClass() == TexturePaint.class) {
			TexturePaint tp = (TexturePaint) p;
			// Only the image is copied, because the BufferedImage's pixels are the part of a
			// TexturePaint that can change.
			return new TexturePaint(copy(tp.getImage()), tp.getAnchorRect());
		}
		if (p instanceof Cloneable) {
			try {
				// getMethod finds only public methods, and Object.clone is protected. A Cloneable
				// class without a public clone therefore throws NoSuchMethodException here and
				// falls through to serialization.
				Method m = p.getClass().getMethod("clone");
				if (Modifier.isPublic(m.getModifiers()))
					return (Paint) m.invoke(p);
			} catch (Exception e) {
				// fall through to serialization
			}
		}
		if (p instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(p);
				out.close();
				// Writing the paint to bytes and reading it back yields a copy of all of its
				// serializable state.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				return (Paint) in.readObject();
			} catch (Exception e) {
				// When the copy fails, the error is reported and the original paint is returned,
				// so the caller may end up sharing it.
				ErrorManager.println(e);
			}
		}
		return p;
	}

	private static BufferedImage copy(BufferedImage bi) {
		// copyData(null) makes a new raster holding the same pixels. The copy keeps the original's
		// color model and premultiplication but does not share pixel storage.
		BufferedImage c = new BufferedImage(bi.getColorModel(), bi.copyData(null), bi.isAlphaPremultiplied(), null);
		return c;
	}

	/** Sets the background of a panel and of the panels, labels and similar parts inside it. */
	public static void tintPanel(JComponent panel, Color color) {
		panel.setBackground(color);
		tintChildren(panel, color);
	}

	private static void tintChildren(Container c, Color color) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			// Only these component kinds take the colour; other kinds keep their own background,
			// but their children are still visited.
			if (child instanceof JPanel || child instanceof JLabel || child instanceof JCheckBox
					|| child instanceof JRadioButton || child instanceof JSlider || child instanceof JScrollPane
					|| child instanceof JViewport)
				child.setBackground(color);
			// Every container is searched whether or not it was tinted, so a panel nested inside
			// an untinted container is still reached.
			if (child instanceof Container)
				tintChildren((Container) child, color);
		}
	}

	/** @return a grayed, lighter version of the icon, as a disabled button shows it. */
	public static ImageIcon getDisabledIcon(Icon icon) {
		// An icon with zero width or height still gets a one-pixel image, since BufferedImage
		// rejects zero sizes.
		int w = Math.max(1, icon.getIconWidth());
		int h = Math.max(1, icon.getIconHeight());
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// A null component is passed here, so the icon has to be able to paint without one.
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(GrayFilter.createDisabledImage(bi));
	}

	private static RTFEditorKit rtfEditorKit;

	/** @return a shared kit that reads and writes RTF documents. */
	public static synchronized RTFEditorKit getRTFEditorKit() {
		// The kit is created on first use; because the method is synchronized, two threads cannot
		// each create one.
		if (rtfEditorKit == null)
			rtfEditorKit = new RTFEditorKit();
		return rtfEditorKit;
	}

	// ---------------------------------------------------------------------------------------
	// geometry
	// ---------------------------------------------------------------------------------------

	/**
	 * @param t a transform to apply to the shape first, or null.
	 * @param dest where to store the result, or null for a new rectangle.
	 * @return the tight bounds of the (transformed) shape: curves are measured along their path,
	 *         not by their control points. An empty shape gives an empty rectangle.
	 */
	public static Rectangle2D getBounds(Shape shape, AffineTransform t, Rectangle2D dest) {
		if (dest == null)
			dest = new Rectangle2D.Double();
		// The flattening iterator turns curves into line segments within 0.01 units. Only segment
		// end points then need checking, and control points lying off the curve never widen the
		// bounds.
		PathIterator i = shape.getPathIterator(t, 0.01);
		double[] c = new double[6];
		// The starting values are the extremes, so the first point sets every bound.
		// -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not
		// the most negative.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		boolean any = false;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			// SEG_CLOSE carries no coordinates, so c would still hold the previous point; close
			// segments are skipped.
			if (type != PathIterator.SEG_CLOSE) {
				any = true;
				minX = Math.min(minX, c[0]);
				minY = Math.min(minY, c[1]);
				maxX = Math.max(maxX, c[0]);
				maxY = Math.max(maxY, c[1]);
			}
			i.next();
		}
		// With no points, the bounds would still run from MAX to -MAX; an empty shape instead
		// gives a zero rectangle at the origin.
		if (any)
			dest.setFrame(minX, minY, maxX - minX, maxY - minY);
		else
			dest.setFrame(0, 0, 0, 0);
		return dest;
	}

	/**
	 * @return the shape moved by (dx, dy), as a new shape: a rectangle gives a rectangle, any
	 *         other shape a path.
	 */
	public static Shape translate(Shape shape, double dx, double dy) {
		if (shape instanceof Rectangle2D) {
			// Cloning keeps the rectangle's own class, Float or Double, and leaves the caller's
			// rectangle untouched.
			Rectangle2D r = (Rectangle2D) ((Rectangle2D) shape).clone();
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
			return r;
		}
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(shape);
	}

	// ---------------------------------------------------------------------------------------
	// painting
	// ---------------------------------------------------------------------------------------

	/**
	 * Paints a focus ring (a soft blue outline in the look and feel's focus color) around a
	 * shape.
	 */
	public static void paintFocus(Graphics g, Shape shape) {
		// Drawing on a copy keeps the stroke, colour and hints set here from leaking into the
		// caller's graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color focus = getColor("Focus.color", new Color(0x7DADD9));
			int[] widths = { 5, 3, 1 };
			int[] alphas = { 70, 140, 255 };
			// Three strokes go from widest and faintest to thinnest and solid. Each stroke is
			// centred on the outline, so the 5-pixel stroke reaches 2.5 pixels to each side of it.
			for (int i = 0; i < widths.length; i++) {
				g2.setColor(new Color(focus.getRed(), focus.getGreen(), focus.getBlue(), alphas[i]));
				g2.setStroke(new BasicStroke(widths[i], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.draw(shape);
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Paints objects into a new ARGB image. Each object is painted by its kind: a
	 * {@link Paintable} with its top-left corner at the origin, an <code>Image</code> or
	 * <code>Icon</code> at the origin, a <code>Component</code> at its bounds, a
	 * <code>Shape</code> filled in black; any other object through its public
	 * <code>paint(Graphics2D)</code> or <code>paint(Graphics)</code> method, placed by its
	 * <code>getBounds2D()</code> or <code>getBounds()</code> (which must give a Rectangle2D).
	 *
	 * @param objects the objects, painted in order (the last on top).
	 * @param area the area to paint, in the objects' coordinates; null for the union of the
	 *        objects' bounds.
	 * @param opaque whether to start from white (else from transparent).
	 * @param fast whether to prefer speed over quality in rendering.
	 * @param antialias whether to smooth edges.
	 */
	public static BufferedImage paint(Object[] objects, Rectangle2D area, boolean opaque, boolean fast,
			boolean antialias) {
		// The bounds of every non-null object are unioned. Objects whose bounds are unknown are
		// skipped here but are still painted later at their own coordinates.
		if (area == null) {
			for (int i = 0; i < objects.length; i++) {
				Rectangle2D r = getBounds(objects[i]);
				if (r == null)
					continue;
				if (area == null)
					area = (Rectangle2D) r.clone();
				else
					area.add(r);
			}
			// Also thrown when objects is empty.
			if (area == null)
				throw new IllegalArgumentException("The bounds of the objects to paint are unknown.");
		}
		// Ceiling makes partial pixels count: an area 10.2 wide gives 11 pixels, and an empty area
		// still gives 1.
		int w = Math.max(1, (int) Math.ceil(area.getWidth()));
		int h = Math.max(1, (int) Math.ceil(area.getHeight()));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		try {
			// A new ARGB image starts fully transparent, so only the opaque case needs a fill.
			if (opaque) {
				g.setColor(Color.white);
				g.fillRect(0, 0, w, h);
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					fast ? RenderingHints.VALUE_RENDER_SPEED : RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					fast ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Translating by the area's corner maps that corner to the image origin. For example,
			// with an area at (50, 20), an object at (60, 30) lands on pixel (10, 20).
			g.translate(-area.getX(), -area.getY());
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] == null)
					continue;
				// Each object paints on its own copy, so colours, transforms and clips it sets
				// cannot affect the next object.
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					paintObject(g2, objects[i]);
				} finally {
					g2.dispose();
				}
			}
		} finally {
			g.dispose();
		}
		return bi;
	}

	/**
	 * Kinds are tested in the same order paintObject uses, so an object that is, for example, both
	 * a Paintable and a Shape is measured and painted the same way.
	 */
	private static Rectangle2D getBounds(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Paintable)
			return new Rectangle2D.Double(0, 0, ((Paintable) obj).getWidth(), ((Paintable) obj).getHeight());
		if (obj instanceof Image)
			return new Rectangle2D.Double(0, 0, ((Image) obj).getWidth(null), ((Image) obj).getHeight(null));
		if (obj instanceof Icon)
			return new Rectangle2D.Double(0, 0, ((Icon) obj).getIconWidth(), ((Icon) obj).getIconHeight());
		if (obj instanceof Component)
			return new Rectangle2D.Double(0, 0, ((Component) obj).getWidth(), ((Component) obj).getHeight());
		if (obj instanceof Shape)
			return getBounds((Shape) obj, null, null);
		// Other objects are measured by reflection: the first public no-argument method here whose
		// result is a Rectangle2D wins. A getBounds returning java.awt.Rectangle also qualifies,
		// because Rectangle extends Rectangle2D.
		String[] names = { "getBounds2D", "getBounds" };
		for (int i = 0; i < names.length; i++) {
			try {
				Method m = obj.getClass().getMethod(names[i]);
				Object r = m.invoke(obj);
				if (r instanceof Rectangle2D)
					return (Rectangle2D) r;
			} catch (NoSuchMethodException e) {
				// try the next name
			} catch (Exception e) {
				// Any other failure is reported, and the next name is tried.
				ErrorManager.println(e);
			}
		}
		return null;
	}

	private static void paintObject(Graphics2D g, Object obj) {
		// Paintables are painted top-left at the origin, matching the bounds getBounds gives them.
		if (obj instanceof Paintable) {
			((Paintable) obj).paint(g, true);
		} else if (obj instanceof Image) {
			// With a null observer, an image that is still loading paints only what is available
			// at this moment.
			g.drawImage((Image) obj, 0, 0, null);
		} else if (obj instanceof Icon) {
			((Icon) obj).paintIcon(null, g, 0, 0);
		} else if (obj instanceof Component) {
			((Component) obj).paint(g);
		} else if (obj instanceof Shape) {
			g.setColor(Color.black);
			g.fill((Shape) obj);
		} else {
			// The Graphics2D overload is tried first, so an object that offers both gets the more
			// specific one.
			Class<?>[] types = { Graphics2D.class, Graphics.class };
			for (int i = 0; i < types.length; i++) {
				Method m;
				try {
					m = obj.getClass().getMethod("paint", types[i]);
				} catch (NoSuchMethodException e) {
					// A missing overload simply moves on to the next parameter type.
					continue;
				}
				try {
					// Exceptions from the object's paint method are unwrapped the same way
					// invokeAndWait unwraps them.
					m.invoke(obj, g);
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					if (t instanceof Error)
						throw (Error) t;
					throw new RuntimeException(t);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				// Only the first overload found is ever called.
				return;
			}
			// Reached only when the object has neither public paint method.
			throw new IllegalArgumentException("Cannot paint a " + obj.getClass().getName());
		}
	}

	/**
	 * @return a new image holding the image after the transform: its size is the transformed
	 *         image's bounds, whose top-left corner becomes the new image's origin.
	 */
	public static BufferedImage transform(BufferedImage image, AffineTransform t) {
		// The image rectangle is mapped through t to get the result's size and offset. For
		// example, a 90-degree rotation of a 40 by 10 image gives bounds 10 wide and 40 high,
		// starting at x = -10.
		Rectangle2D bounds = AffineTransformUtils.transform(t, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) Math.ceil(bounds.getWidth()));
		int h = Math.max(1, (int) Math.ceil(bounds.getHeight()));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		try {
			// Src writes source pixels, alpha included, without blending them over the
			// destination; bilinear interpolation smooths rotated or scaled pixels.
			g.setComposite(AlphaComposite.Src);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// Translating by minus the bounds' corner moves the transformed image's top-left to
			// (0, 0); in the rotation example, that is +10 in x.
			g.translate(-bounds.getX(), -bounds.getY());
			g.drawImage(image, t, null);
		} finally {
			g.dispose();
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// image cache files
	// ---------------------------------------------------------------------------------------

	/** The first int of a cache file. */
	private static final int CACHE_MAGIC = 0x54344C43; // "T4LC"

	/** @return the suffix of image cache files. */
	public static String getTempImageExt() {
		return "img";
	}

	/**
	 * Writes an image to a cache file: a small header (size) and the ARGB pixels, compressed.
	 * {@link #uncache(BufferedImage, File)} reads it back exactly.
	 */
	public static void cache(BufferedImage image, File file) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		// BEST_SPEED favours fast writing over small files. The deflater is created here so that
		// finally can end it and free its native memory; DeflaterOutputStream does not end a
		// deflater it was given.
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new DeflaterOutputStream(new FileOutputStream(file), deflater, 65536), 65536));
		try {
			// The header is three big-endian ints (marker, width, height), followed by h rows of w
			// pixels at 4 bytes each, all inside the deflated stream. For example, a 2 by 3 image
			// gives 12 + 24 = 36 bytes before compression.
			out.writeInt(CACHE_MAGIC);
			out.writeInt(w);
			out.writeInt(h);
			int[] row = new int[w];
			byte[] bytes = new byte[w * 4];
			for (int y = 0; y < h; y++) {
				// Reading one row at a time limits memory use to a single row, and getRGB converts
				// any image type to non-premultiplied ARGB ints.
				image.getRGB(0, y, w, 1, row, 0, w);
				toBytes(row, 0, w, bytes);
				out.write(bytes);
			}
		} finally {
			// Closing first flushes the buffer and finishes the deflated stream while the deflater
			// is still usable, so close must come before end.
			out.close();
			deflater.end();
		}
	}

	/**
	 * Writes an image to a new cache file in the temp directory.
	 *
	 * @param id -1 for a new file, or an id that names the file (the same id gives the same file).
	 * @return the cache file.
	 */
	public static File cache(long id, BufferedImage image) throws IOException {
		File file = FileManager.createTempFile(id, null, "cache", getTempImageExt(), true);
		cache(image, file);
		return file;
	}

	private static DataInputStream openCache(File file, int[] size) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new InflaterInputStream(new FileInputStream(file), new java.util.zip.Inflater(), 65536), 65536));
		// ok stays false on any failure, so finally closes the stream. On success, the open stream
		// is handed to the caller, who must close it.
		boolean ok = false;
		try {
			// A file that is not deflated data fails at this first read with a ZipException, which
			// is turned below into the same message a wrong marker gets; a file that is too short
			// throws EOFException.
			if (in.readInt() != CACHE_MAGIC)
				throw new IOException("\"" + file.getName() + "\" is not an image cache file.");
			// size receives width then height, so callers pass a two-int array.
			size[0] = in.readInt();
			size[1] = in.readInt();
			// Non-positive sizes are rejected, so callers can safely allocate rows of width * 4
			// bytes.
			if (size[0] <= 0 || size[1] <= 0)
				throw new IOException("\"" + file.getName() + "\" has a bad image size.");
			ok = true;
			return in;
		} catch (java.util.zip.ZipException e) {
			IOException e2 = new IOException("\"" + file.getName() + "\" is not an image cache file.");
			e2.initCause(e);
			throw e2;
		} finally {
			if (!ok)
				in.close();
		}
	}

	/** Writes ints as big-endian bytes. */
	private static void toBytes(int[] ints, int offset, int count, byte[] bytes) {
		// Big-endian order matches DataOutputStream.writeInt, so the header and the pixels share
		// one byte order; for example, 0xFF102030 becomes the bytes FF 10 20 30.
		for (int i = 0, j = 0; i < count; i++) {
			int v = ints[offset + i];
			bytes[j++] = (byte) (v >>> 24);
			bytes[j++] = (byte) (v >>> 16);
			bytes[j++] = (byte) (v >>> 8);
			bytes[j++] = (byte) v;
		}
	}

	/** Reads big-endian bytes as ints. */
	private static void toInts(byte[] bytes, int[] ints, int offset, int count) {
		for (int i = 0, j = 0; i < count; i++, j += 4) {
			// Masking with 0xff undoes sign extension; without it, byte 0x80 would become -128 and
			// set all the high bits.
			ints[offset + i] = ((bytes[j] & 0xff) << 24) | ((bytes[j + 1] & 0xff) << 16) | ((bytes[j + 2] & 0xff) << 8)
					| (bytes[j + 3] & 0xff);
		}
	}

	/**
	 * Reads the pixels of a cache file into an array, row by row.
	 *
	 * @param array holds at least width * height ints; receives the ARGB pixels.
	 */
	public static void uncache(File file, int[] array) throws IOException {
		int[] size = new int[2];
		DataInputStream in = openCache(file, size);
		try {
			// n is width times height; a 100 by 50 image needs an array of at least 5000 ints.
			int n = size[0] * size[1];
			if (array.length < n)
				throw new IllegalArgumentException("The array holds " + array.length + " ints, but the image has " + n + " pixels.");
			byte[] bytes = new byte[size[0] * 4];
			for (int y = 0; y < size[1]; y++) {
				// readFully throws EOFException if the file ends early, so a truncated file is
				// never taken for a whole image.
				in.readFully(bytes);
				// Row y starts at index y * width, so pixels are stored in row-major order with no
				// gaps.
				toInts(bytes, array, y * size[0], size[0]);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an image from a cache file.
	 *
	 * @param dest an image to read into if it has the cached size (its old content is replaced);
	 *        null (or another size) for a new ARGB image.
	 * @return the image read.
	 */
	public static BufferedImage uncache(BufferedImage dest, File file) throws IOException {
		int[] size = new int[2];
		DataInputStream in = openCache(file, size);
		try {
			int w = size[0];
			int h = size[1];
			BufferedImage bi = dest;
			// dest is reused only when its size matches. A dest of any image type is filled
			// through setRGB, which converts the ARGB values to that image's format.
			if (bi == null || bi.getWidth() != w || bi.getHeight() != h)
				bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			int[] row = new int[w];
			byte[] bytes = new byte[w * 4];
			for (int y = 0; y < h; y++) {
				in.readFully(bytes);
				toInts(bytes, row, 0, w);
				bi.setRGB(0, y, w, 1, row, 0, w);
			}
			return bi;
		} finally {
			in.close();
		}
	}
}
