/*
 * Base for members that play an animation file. The static part maps a lower-cased file suffix
 * (GIF plus every snippet suffix) to the class that plays it and builds that class by reflection.
 * Each member keeps its Source, embedding flag and looping flag as document values. The running
 * and paused flags, the view to repaint and the pressed controller button are transient. When the
 * member is painted, the canvas tick becomes a time passed to the subclass's setTime. The current
 * image is then stretched over the bounds, and the controller bar is drawn from the same areas
 * that getControlHotspots maps into panel pixels.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.ResourceAwareOutputStream;
import com.t4l.io.FileResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * A member that plays an animation read from a file (its source). It can run on its own in a
 * view (start, pause, stop) and is painted at the time within its canvas that a tick stands for.
 * Which class plays a file is chosen by the file's suffix (see {@link #createMember}).
 */
public abstract class VisualAnimationMember extends VisualMember {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "animation";
	public static final String SOURCE_KEY = "visualanimationmember.source";
	/**
	 * Stored as a Boolean; a missing value counts as embedded (see isSourceFileEmbedded).
	 */
	public static final String SOURCE_EMBEDDED_KEY = "visualanimationmember.embedded";
	public static final String LOOPING_KEY = "looping";
	/** The value of older documents holding the URL of the animation file. */
	public static final String ANIMATION_URL_KEY = "animation";

	/** The height of the controller bar. */
	private static final int CONTROLS_HEIGHT = 20;

	/** Where an animation comes from. */
	public static abstract class Source implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * An animation file. When it is saved into a document that stores resources and it is
	 * embedded, the file goes into the document; otherwise only its path is saved.
	 */
	public static class SourceFile extends Source {
		private static final long serialVersionUID = 1L;
		/**
		 * Not written by defaultWriteObject; writeObject saves it as a resource name or an
		 * absolute path, and readObject rebuilds it from that.
		 */
		private transient File file;
		private final boolean embedded;

		public SourceFile(File file) {
			// New sources are embedded unless stated otherwise.
			this(file, true);
		}

		public SourceFile(File file, boolean embedded) {
			if (file == null)
				throw new NullPointerException();
			this.file = file;
			this.embedded = embedded;
		}

		public File getFile() {
			return file;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			// Writes a type tag and then a name after the default fields; readObject reads the
			// same two objects in the same order.
			if (embedded && out instanceof ResourceAwareOutputStream) {
				out.writeObject("resource");
				// The name written is whatever addResource returns, and readObject looks up
				// exactly that name in getResources.
				out.writeObject(((ResourceAwareOutputStream) out).getResourceManager().addResource(file.getName(),
						new FileResourceWriter(file)));
			} else {
				out.writeObject("path");
				out.writeObject(file.getAbsolutePath());
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String type = (String) in.readObject();
			String name = (String) in.readObject();
			// A "resource" needs a resource-aware stream that holds that name, else reading fails
			// with an IOException; any other tag is taken as a file path.
			if ("resource".equals(type)) {
				if (!(in instanceof ResourceAwareInputStream))
					throw new IOException("The resource \"" + name + "\" cannot be read from this stream.");
				file = ((ResourceAwareInputStream) in).getResources().get(name);
				if (file == null)
					throw new IOException("The resource \"" + name + "\" is missing.");
			} else {
				file = new File(name);
			}
		}
	}

	/** The classes that play each file suffix. */
	private static final Map<String, String> memberClasses = new LinkedHashMap<String, String>();
	static {
		// The map keeps insertion order; a snippet suffix equal to "gif" would replace this entry
		// because it is put later.
		memberClasses.put("gif", "com.t4l.visual.animation.VisualGIFAnimationMember");
		for (String suffix : Tech4Learning.getSnippetFileFilter().getSuffixes())
			memberClasses.put(suffix.toLowerCase(Locale.ENGLISH), "com.t4l.visual.animation.VisualAnimatedSnippetMember");
	}

	/** The view that shows this member, asked to repaint when the picture changes; may be null. */
	protected transient Repaintable frame;
	/**
	 * Set only through setRunning and setPaused, which subclasses call.
	 */
	private transient boolean running;
	private transient boolean paused;
	/**
	 * -1 means no button is pressed; paintMember treats 0 to 2 as play, rewind and fast-forward,
	 * and 4 as the thumb.
	 */
	private transient int controllerButtonClick = -1;

	public VisualAnimationMember() {
	}

	/** Creates a member from the ID and values read from XML. */
	protected VisualAnimationMember(DocumentAttributes attr) {
		super(attr);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean isAnimated() {
		return true;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	//==================== which class plays a file

	/** The name of the class that plays files of the given suffix, or null. */
	public static String getMemberClassName(String fileType) {
		// Returns null for a null suffix, an unknown suffix, or a class that cannot be loaded.
		if (fileType == null)
			return null;
		String name = memberClasses.get(fileType.toLowerCase(Locale.ENGLISH));
		if (name == null)
			return null;
		try {
			// Loads the class to check that it exists; a ClassNotFoundException makes the suffix
			// unsupported.
			Class.forName(name);
			return name;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The name of the class that plays the animation whose values (read from XML) are given: the
	 * one for the suffix of its source file or, in older documents, of its "animation" URL.
	 */
	public static String getMemberClassName(DocumentAttributes attr) {
		String path = null;
		Object source = attr.getValue(SOURCE_KEY);
		Object url = attr.getValue(ANIMATION_URL_KEY);
		// A SourceFile value wins; the older URL value is used only when there is no SourceFile,
		// and its path is then looked up by suffix without regard to case.
		if (source instanceof SourceFile)
			path = ((SourceFile) source).getFile().getName();
		else if (url instanceof URL)
			path = ((URL) url).getPath();
		return path == null ? null : getMemberClassName(MiscIO.getSuffix(path));
	}

	/** Whether files of the given suffix can be played. */
	public static boolean supportsReadingFileType(String fileType) {
		return getMemberClassName(fileType) != null;
	}

	/** Whether the file can be played: a snippet only if it holds an animation (not clip art). */
	public static boolean supportsFile(File file) {
		// A null file or one that is not a regular file gives no class name and so false.
		String name = file != null && file.isFile() ? getMemberClassName(MiscIO.getSuffix(file.getName())) : null;
		// Only the snippet class also needs holdsAnimation; any other supported suffix is accepted
		// without opening the file.
		return name != null && (!name.equals(VisualAnimatedSnippetMember.class.getName()) || holdsAnimation(file));
	}

	/** Whether the root node of a document file is an animation. */
	private static boolean holdsAnimation(File file) {
		try {
			// Any failure while opening the zip, finding the document entry or parsing gives
			// false; the zip is closed in the finally block whether or not parsing succeeds.
			ZipFile zip = new ZipFile(file);
			try {
				XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(
						zip.getInputStream(zip.getEntry(XMLZipWriter.DOCUMENT_ENTRY)));
				// Moves to the first start tag; if that is the document wrapper, the second
				// nextTag moves to its first child, whose name is then compared with the tree
				// animation type.
				r.nextTag();
				if (StaxDocumentReader.DOCUMENT_TAG.equals(r.getLocalName()))
					r.nextTag();
				return VisualTreeAnimation.XML_TYPE.equals(r.getLocalName());
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates the member that plays a file.
	 *
	 * @param repaintable the view that shows the member; may be null
	 * @param embedSourceFile whether the file is saved into documents holding the member
	 * @return the member, or null if no class plays files of that suffix
	 */
	public static VisualMember createMember(File file, Repaintable repaintable, TaskDescription td,
			boolean embedSourceFile) throws Exception {
		String className = getMemberClassName(MiscIO.getSuffix(file.getName()));
		if (className == null)
			return null;
		VisualAnimationMember m;
		try {
			// Needs a public constructor taking (Repaintable, File, Cancellable), and td is passed
			// as the Cancellable.
			m = (VisualAnimationMember) Class.forName(className)
					.getConstructor(Repaintable.class, File.class, Cancellable.class)
					.newInstance(repaintable, file, td);
		} catch (InvocationTargetException e) {
			// Throws the constructor's own exception rather than the reflective wrapper; a cause
			// that is not an Exception stays wrapped.
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
		// Called after construction, so a SourceFile set by the constructor is rewrapped with the
		// chosen flag.
		m.setSourceFileEmbedded(embedSourceFile);
		// The member is named after the file without its suffix.
		m.setName(MiscIO.getFileNameWithoutSuffix(file.getName()));
		return m;
	}

	//==================== source

	public Source getSource() {
		return (Source) getValue(SOURCE_KEY);
	}

	public void setSource(Source source) {
		// Always stores a copy that takes the current embedded setting, so the flag of the
		// SourceFile passed in is ignored.
		if (source instanceof SourceFile)
			source = new SourceFile(((SourceFile) source).getFile(), isSourceFileEmbedded());
		setValue(SOURCE_KEY, source);
	}

	/** Whether the source file is saved into documents holding this member. */
	public boolean isSourceFileEmbedded() {
		// Only an explicit Boolean.FALSE means not embedded; null or any other value means
		// embedded.
		return !Boolean.FALSE.equals(getValue(SOURCE_EMBEDDED_KEY));
	}

	public void setSourceFileEmbedded(boolean embedded) {
		// Must be set before setSource runs below, because setSource reads this value to rebuild
		// the SourceFile.
		setValue(SOURCE_EMBEDDED_KEY, Boolean.valueOf(embedded));
		Source source = getSource();
		if (source instanceof SourceFile)
			setSource(source);
	}

	//==================== playing in a view

	public Repaintable getRepaintable() {
		return frame;
	}

	public void setRepaintable(Repaintable r) {
		frame = r;
	}

	/** Asks the view showing this member to repaint. */
	protected void needToRepaint() {
		// With no view, nothing is asked to repaint.
		if (frame != null)
			frame.repaint();
	}

	public boolean isLooping() {
		// Only an explicit TRUE means looping; a missing value means not looping.
		return Boolean.TRUE.equals(getValue(LOOPING_KEY));
	}

	public void setLooping(boolean looping) {
		setValue(LOOPING_KEY, Boolean.valueOf(looping));
	}

	public boolean isRunning() {
		return running;
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isPaused() {
		return paused;
	}

	protected void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** Starts playing in the view. */
	public abstract void start();

	/** Stops playing in the view. */
	public abstract void stop();

	/** Pauses playing in the view. */
	public abstract void pause();

	/** The length of the animation in seconds. */
	public abstract double getDuration();

	/** The whole seconds played before the current picture. */
	public abstract int getCurrentTime();

	/** Shows the picture at a time, in ms from the start of the canvas. */
	public abstract void setTime(int time);

	/** The picture currently shown. */
	public abstract BufferedImage getCurrentImage();

	/** Shows the picture at a fraction (0 to 1) of the animation's length. */
	public void setTime(float fraction) {
		// Converts the fraction to ms; for example, 0.5 of an 8-second animation gives
		// setTime(4000).
		setTime((int) (fraction * getDuration() * 1000));
	}

	/** Moves the shown picture by a number of seconds. */
	public void incrementTime(int seconds) {
		// Works in whole seconds; for example, current time 3 plus 2 gives setTime(5000). The
		// result is not clamped here.
		setTime((getCurrentTime() + seconds) * 1000);
	}

	/** Whether a controller bar is shown over the animation. */
	public boolean isShowingControls() {
		// Subclasses return true to get the controller bar; while this is false, getControlAreas
		// and getControlHotspots return null.
		return false;
	}

	/** Records the controller button being pressed (-1 for none), for painting the controls. */
	public void setControllerButtonClick(int button) {
		// Repaints only when the pressed button actually changes.
		if (controllerButtonClick != button) {
			controllerButtonClick = button;
			needToRepaint();
		}
	}

	/**
	 * The areas of the controller bar under the keys "controlsrect", "playrect", "rewrect",
	 * "ffwrect", "scrubberrect" and "thumbrect"; null when no controls are shown. Shown in a
	 * {@link VisualCanvasPanel} (the repaintable), they are in the panel's pixels, relative to
	 * where the panel shows the top-left corner of the bounds; else relative to that corner.
	 */
	public Hashtable<String, Rectangle2D> getControlHotspots() {
		Hashtable<String, Rectangle2D> h = getControlAreas();
		// Without controls, or when the view is not a VisualCanvasPanel, the areas are returned
		// relative to the bounds corner.
		if (h == null || !(frame instanceof VisualCanvasPanel))
			return h;
		VisualCanvasPanel view = (VisualCanvasPanel) frame;
		Rectangle2D b = getBounds();
		// origin is the on-screen position of the bounds' top-left corner.
		Point2D origin = view.transformToScreen(new Point2D.Double(b.getX(), b.getY()));
		// Points go through the steps in reverse order of building: shift by the bounds corner,
		// apply the member transform, then the screen transform, then subtract origin.
		AffineTransform t = AffineTransform.getTranslateInstance(-origin.getX(), -origin.getY());
		t.concatenate(view.getScreenTransform());
		t.concatenate(getTransform());
		t.translate(b.getX(), b.getY());
		for (Map.Entry<String, Rectangle2D> e : h.entrySet())
			e.setValue(t.createTransformedShape(e.getValue()).getBounds2D());
		return h;
	}

	/** The areas of the controller bar, relative to the top-left corner of the member's bounds. */
	private Hashtable<String, Rectangle2D> getControlAreas() {
		if (!isShowingControls())
			return null;
		Rectangle2D b = getBounds();
		// The bar fills the bottom CONTROLS_HEIGHT (20) pixels of the bounds, in coordinates
		// relative to the bounds corner.
		double y = b.getHeight() - CONTROLS_HEIGHT;
		Hashtable<String, Rectangle2D> h = new Hashtable<String, Rectangle2D>();
		h.put("controlsrect", new Rectangle2D.Double(0, y, b.getWidth(), CONTROLS_HEIGHT));
		// Three 20 by 20 squares from the left: play at x 0, rewind at 20, fast-forward at 40.
		h.put("playrect", new Rectangle2D.Double(0, y, CONTROLS_HEIGHT, CONTROLS_HEIGHT));
		h.put("rewrect", new Rectangle2D.Double(CONTROLS_HEIGHT, y, CONTROLS_HEIGHT, CONTROLS_HEIGHT));
		h.put("ffwrect", new Rectangle2D.Double(2 * CONTROLS_HEIGHT, y, CONTROLS_HEIGHT, CONTROLS_HEIGHT));
		// The scrubber starts 4 pixels after the buttons (x 64) and leaves a 4-pixel right margin,
		// at least 1 wide; a width of 200 gives sw 132.
		double sx = 3 * CONTROLS_HEIGHT + 4;
		double sw = Math.max(1, b.getWidth() - sx - 4);
		h.put("scrubberrect", new Rectangle2D.Double(sx, y + 6, sw, CONTROLS_HEIGHT - 12));
		// The division is in doubles and capped at 1, and gives 0 when the duration is not
		// positive; for example, 3 of 12 seconds with sw 132 puts the 8-wide thumb at 64 + 33 - 4
		// = 93.
		double fraction = getDuration() <= 0 ? 0 : Math.min(1, getCurrentTime() / getDuration());
		h.put("thumbrect", new Rectangle2D.Double(sx + fraction * sw - 4, y + 2, 8, CONTROLS_HEIGHT - 4));
		return h;
	}

	//==================== painting

	/**
	 * Paints the picture of the time the tick stands for within the canvas (the current picture
	 * for DEFAULT_TICK, or while its controls run it in a panel's playback), stretched over the bounds.
	 */
	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		// A negative tick leaves the time unchanged, and so does a panel in playback mode with
		// controls shown, so the controller is not overridden there.
		if (tick >= 0 && !(isShowingControls() && frame instanceof VisualCanvasPanel
				&& ((VisualCanvasPanel) frame).getMode() == VisualCanvasPanel.PLAYBACK_MODE)) {
			VisualCanvas canvas = getAncestor(VisualCanvas.class);
			if (canvas != null)
				setTime((int) (tick / MAX_TICK * canvas.getDuration() * 1000));
		}
		BufferedImage bi = getCurrentImage();
		Rectangle2D r = getBounds();
		if (bi != null)
			drawImage(g, bi, r, null);
		Hashtable<String, Rectangle2D> controls = getControlAreas();
		if (controls != null) {
			// Draws on a copy so the translation and colours do not leak into g; the areas are
			// relative to the bounds corner, hence the translate.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(r.getX(), r.getY());
			g2.setColor(new Color(0, 0, 0, 128));
			g2.fill(controls.get("controlsrect"));
			g2.setColor(Color.white);
			g2.fill(controls.get("scrubberrect"));
			// Index 4 marks the thumb as pressed; indexes 0 to 2 below follow the order of the
			// buttons array.
			g2.setColor(controllerButtonClick == 4 ? Color.lightGray : Color.gray);
			g2.fill(controls.get("thumbrect"));
			String[] buttons = { "playrect", "rewrect", "ffwrect" };
			for (int i = 0; i < buttons.length; i++) {
				Rectangle2D b = controls.get(buttons[i]);
				g2.setColor(controllerButtonClick == i ? Color.lightGray : Color.white);
				// Each button is drawn as an outline inset 3 pixels inside its area.
				g2.draw(new Rectangle2D.Double(b.getX() + 3, b.getY() + 3, b.getWidth() - 6, b.getHeight() - 6));
			}
			g2.dispose();
		}
	}
}
