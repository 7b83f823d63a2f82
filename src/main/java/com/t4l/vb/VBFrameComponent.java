package com.t4l.vb;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/** Abstract superclass for leaf components of an animation; these components cannot have children.
 */
@Deprecated
public abstract class VBFrameComponent extends VBAnimationComponent implements Serializable, TreeNode {

	private static final long serialVersionUID = -957195739775490729L;

	
	long				lastCachedAt			= -1;
	static public Icon	emptyIcon				= null;
	static {
		try {
			//Loads the icon shown for empty components.
			URL url = Class.forName("com.t4l.vb.VBFrameComponent").getResource("images/fl_empty.png");
			// If the image resource is missing, emptyIcon stays null.
			if (url != null){
				emptyIcon = new ImageIcon(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Key under which the path of the cached image file is stored.
     */
    public static final String	CACHE_IMAGE_PATH		= "Cache Image Path";

    /** Key for storing the user object.
     */
    public static final String	USER_OBJECT				= "User Object";

	private transient Point		rotationAnchor			= null;

	private transient float		rotation				= 0;
	static Object				cachingLock				= new Object();

	/** Returns the File of the cached image, if it exists.
	 * @return File The file of the cached image, or null if no file exists
	 */
	protected File getCachedFile() {
		String value = (String) getValue(CACHE_IMAGE_PATH);
		if (value == null) {
			return null;
		}
		return new File(value);
	}

	/** Returns the last time this component got cached to disk. */
	public long getLastCachedAt() {
		return lastCachedAt;
	}

	/** Converts this component into a VisualMember.
	 * 
	 * @return A VisualMember based on this component
	 */
	public abstract VisualMember convertToVisualMember();

	public abstract void paint(Graphics g, boolean forPrinting);

	/** Returns the outline of this component, used for hit testing.
	 * 
	 * @return The shape of the frame component.
	 * @see #getTransform
	 */
	public abstract Shape getOutline();

	/** Paints this component into the image, writes the image to a temporary file
	 * and stores that file's path under CACHE_IMAGE_PATH.
	 * @see #getBufferedImage
	 */
	protected void cache(BufferedImage image, Dimension activeDimension) {
		lastCachedAt = System.currentTimeMillis();
		if (qualityHints == null) {
			qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

			qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		// Drawing, writing the file and recording its path happen under the shared lock that
		// uncache also holds, so a read never overlaps a write.
		synchronized (cachingLock) {
			Graphics2D g = (Graphics2D) image.getGraphics();
			AffineTransform oldT = g.getTransform();
			int width = getWidth();
			int height = getHeight();
			// The active dimension can only enlarge the drawn area, never shrink it below the
			// component's own size.
			if (activeDimension != null) {
				if (width < activeDimension.width) {
					width = activeDimension.width;
				}
				if (height < activeDimension.height) {
					height = activeDimension.height;
				}
			}

			// Scales the component's logical size onto the image. For example, a 400x300 component
			// with an 800x600 active dimension is drawn at 800x600, so a 200x150 image gets a
			// scale of 0.25 on both axes.
			g.setTransform(AffineTransform.getScaleInstance((double) image.getWidth() / width, (double) image.getHeight() / height));

			g.setRenderingHints(qualityHints);
			paint(g, true);
			g.setTransform(oldT);
			File cacheFile;
			try {
				cacheFile = FileManager.createTempFile(-1, null, "vbfr", "img", true);
				MiscAWT.cache(image, cacheFile);
				setValue(CACHE_IMAGE_PATH, cacheFile.getAbsolutePath());
			} catch (IOException e) {
				ErrorManager.println(e);
				ErrorDialog.show(e, "An IOException occurred while trying to cache " + this.getClass().getName()
						+ ".  Please see the error log for details.", true);
			}
		}
	}

	protected static RenderingHints	qualityHints	= null;

	/** Returns an empty Vector's elements as an enumeration.
	 * @see #emptyVector
	 */
	public Enumeration children() {
		return emptyVector.elements();
	}

	public boolean canAcceptChild(DocumentNode node) {
		return false;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	/** Since this component cannot have children, this method always returns null. */
	public TreeNode getChildAt(int ix) {
		return null;
	}

	/** Since this component cannot have children, this method always returns 0. */
	public int getChildCount() {
		return 0;
	}

	/** Since this component cannot have children, this method always returns -1. */
	public int getIndex(TreeNode n) {
		return -1;
	}

	public TreeNode getParent() {
		// The stored parent must be a TreeNode or null, otherwise the cast throws.
		return (TreeNode) getValue("PARENT");
	}

	public void insert(MutableTreeNode node, int ix) {
		StringBuffer msg = new StringBuffer(getClass().getName()).append(" cannot insert nodes.");
		throw new RuntimeException(msg.toString());
	}

	public void remove(int ix) {
		// Removing by index always ends in the exception thrown by remove(MutableTreeNode).
		remove(null);
	}

	public void remove(MutableTreeNode node) {
		StringBuffer msg = new StringBuffer(getClass().getName()).append(" cannot remove nodes.");
		throw new RuntimeException(msg.toString());
	}

	/** Like getChildAt(.) but it states what class is returned. */
	public VBFrameComponent getComponentAt(int ix) {
		// getChildAt always returns null here, so this does too.
		return (VBFrameComponent) getChildAt(ix);
	}

	public void removeFromParent() {
		setValue("PARENT", null);
	}

	/** Stores the parent under the "PARENT" key. */
	public void setParent(MutableTreeNode parent) {
		setValue("PARENT", parent);
	}

	/** Returns the object that represents the user object of the component.
	 * @return A reference to this object.  */
	public Object getUserObject() {
		return this;
	}

	/** The use case for this method is where a user has edited the name of
	 * a VBFrame or VBFrameGroup directly on its jtree node.
	 */
	public void setUserObject(Object obj) {
		// obj must not be null. An empty name is ignored and the current name is kept.
		String name = obj.toString();
		if (name.length() > 0) {
			setValue("NAME", name);
		}
	}

	public boolean isLeaf() {
		return true;
	}

	/** Shared empty vector used by children(). */
	private static Vector	emptyVector	= new Vector();

	/**
	 * One image is kept per distinct size, keyed by width and height. Every caller asking for an
	 * equal size gets the same instance, which still holds its earlier pixels.
	 */
	public static BufferedImage getBufferedImage(Dimension size) {
		if (buffers == null) {
			buffers = new Hashtable();
		}
		BufferedImage buffer = null;
		buffer = (BufferedImage) buffers.get(size);
		if (buffer == null) {
			buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			buffers.put(size, buffer);
		}
		return buffer;
	}

	static Object				imageLock	= new Object();
	static transient Hashtable	buffers		= new Hashtable();

	/** Tests if getOutline() contains this point. */
	public boolean contains(Point p) {
		return getOutline().contains(p);
	}
	
	/** Returns the image in the cache as a BufferedImage.
	 *
	 * @see #getBufferedImage(Dimension)
	 */ 
	public BufferedImage uncache(BufferedImage dest, String stream) throws Exception {
		synchronized(cachingLock) {
			String value =  (String) getValue(CACHE_IMAGE_PATH);
			if (value == null) {
				throw new RuntimeException("Attempt to uncache " + this.getClass().getName() + ": \""
						+ this.toString()
						+ "\", but there was no file cache to read.");
			} else {
				File cacheFile = new File(value);
				try {
					return MiscAWT.uncache(dest, cacheFile);
				} catch (Exception e) {
					return ImageUtilities.createBufferedImage(cacheFile);
				}
			}
		}
	}

	/** Returns the width of this component.
	 *
	 * @return the width as int type.
	 */
	public abstract int getWidth();
	/** Returns the height of this component.
	 *
	 * @return the height as int type.
	 */
	public abstract int getHeight();

	/** Returns the rectangular bounds of this object. */
	public abstract Rectangle getBounds();

	public abstract void setBounds(Rectangle bounds);

	/**
	 * Only the rotation data is read, in exactly the order writeObject wrote it; the leading float
	 * is a format marker that is read and discarded.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readFloat();
		rotation = in.readFloat();
		if (rotation != 0) {
			rotationAnchor = (Point) in.readObject();
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The anchor is written only when rotation is non-zero, and readObject applies the same
		// test, so the two conditions must stay identical.
		out.writeFloat(2.0005F);
		out.writeFloat(rotation);
		if (rotation != 0) {
			out.writeObject(rotationAnchor);
		}
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		if (rotation == 0) {
			rotationAnchor = null;
		} else {
			final Rectangle bnds = getBounds();
			// The anchor is the integer centre of the bounds. For example, bounds (10, 20, 101,
			// 50) give the point (60, 45).
			rotationAnchor = new Point(bnds.x + bnds.width / 2, bnds.y + bnds.height / 2);
		}
	}

	/** Move all point and shape data by the specified offset. */
	public void translate(int x, int y) {
		if (rotationAnchor != null) {
			rotationAnchor.translate(x, y);
		}
	}

	/** Assign the rotation data found in VBFrameComponent "o" to this component.
	 */
	public void assign(VBFrameComponent o) {
		// If o has no anchor, this component keeps whatever anchor it already had.
		rotation = o.rotation;
		if (o.rotationAnchor != null) {
			rotationAnchor = new Point(o.rotationAnchor);
		}
	}

	AffineTransform	transform	= new AffineTransform();

	/** Returns an AffineTransform that describes the rotation state of this
	 * component.
	 * @param transform If not null, that transform is added to the return
	 * value.
	 * @return An AffineTransform that describes the rotation state of this frame.
	 */
	public AffineTransform getTransform(AffineTransform transform) {
		// Deserialization runs no field initializers and readObject does not restore this field,
		// so it can be null here.
		if (this.transform == null) {
			this.transform = new AffineTransform();
		}
		if (transform == null) {
			this.transform.setToIdentity();
		} else {
			this.transform.setTransform(transform);
		}
		// The returned transform is this shared instance, so the next call overwrites it; callers
		// that keep it must copy it. A missing anchor is created at the centre of the bounds.
		if (getRotation() != 0) {
			Rectangle bnds = getBounds();
			if (rotationAnchor == null) {
				rotationAnchor = new Point(bnds.x + bnds.width / 2, bnds.y + bnds.height / 2);
			}
			this.transform.rotate(getRotation(), rotationAnchor.x, rotationAnchor.y);
		}
		return this.transform;
	}

	/**
	 * This returns the live anchor, so moving the returned Point moves the rotation centre.
	 */
	public final Point getRotationAnchor() {
		return rotationAnchor;
	}

	/**
	 * The given point is copied into this component's own Point, so later changes to the argument
	 * have no effect here.
	 */
	public final void setRotationAnchor(Point rotationAnchor) {
		if (rotationAnchor == null) {
			this.rotationAnchor = null;
			return;
		}
		if (this.rotationAnchor == null) {
			this.rotationAnchor = new Point();
		}
		this.rotationAnchor.setLocation(rotationAnchor);
	}

}
