/*
 * Models one animation frame as a Swing tree node holding an ordered list of child components, a
 * background fill and timing values whose ratio ticks/timeScale is its duration in seconds.
 * Inserting or removing children re-parents them through the "PARENT" value, adjusts the stored
 * width and height, and marks the frame as needing its child images cached. Changing timing tells
 * a parent VBFrameGroup to drop its cached duration. Custom serialization writes the fields in a
 * fixed order and reports each frame to a shared static progress task that can cancel the stream.
 * Painting fills the current animation's effective area with the fill, then paints each child in
 * list order.
 */
package com.t4l.vb;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

@Deprecated
public class VBFrame extends VBFrameComponent implements Serializable, TreeNode {
	
    private static final long serialVersionUID = -957195739775490734L;

    @Override
public VisualMember convertToVisualMember() {
		// A frame has no VisualMember form; its converted counterpart is built by
		// convertToVisualCanvas below.
		throw new RuntimeException("This method should not be called on a frame.");
	}

	/**
	 * Children in paint order; code casts every entry to VBFrameComponent, and each child's
	 * "PARENT" value points back to this frame.
	 */
	Vector elements = new Vector();

	/**
	 * Set true by insert, remove and deserialization; uncache and setSelected call cache() while
	 * it is true.
	 */
	private boolean needsToCache = true;
	private int ticks;
	private int timeScale;

	@Override
	public void setValue(String key, Object obj) {
		super.setValue(key, obj);

	}

	/**
	 * Defaults give a duration of 10/100 = 0.1 seconds.
	 */
	public VBFrame() {
		this.ticks = 10;
		this.timeScale = 100;
	}

	/**
	 * Delegates to assign, so the new frame gets cloned children rather than sharing them.
	 */
	public VBFrame(VBFrame f) {
		this.assign(f);
	}

	public int getTimeScale() {
		return this.timeScale;
	}

	/**
	 * Returns early when unchanged; otherwise the owning group's cached duration is cleared,
	 * because this frame's duration depends on timeScale. A parent that is not a group is only
	 * printed.
	 */
	public void setTimeScale(final int i) {
		if (this.timeScale == i) {
			return;
		}
		this.timeScale = i;
		final Object parent = this.getValue("PARENT");
		if (parent instanceof VBFrameGroup) {
			((VBFrameGroup) parent).clearCachedDuration();
		} else if (parent != null) {
			System.out.println("frame's parent: " + parent.getClass().getName() + ": " + parent);
		}
	}

	public int getTicks() {
		return this.ticks;
	}

	/**
	 * Same invalidation rule as setTimeScale, since duration is ticks divided by timeScale.
	 */
	public void setTicks(final int i) {
		if (this.ticks == i) {
			return;
		}
		this.ticks = i;
		final Object parent = this.getValue("PARENT");
		if (parent instanceof VBFrameGroup) {
			((VBFrameGroup) parent).clearCachedDuration();
		} else if (parent != null) {
			System.out.println("frame's parent: " + parent.getClass().getName() + ": " + parent);
		}
	}

	@Override
	public Icon getIcon() {
		// Both icons are loaded once into static fields shared by all frames; the frame icon is
		// shown only when the frame has children.
		if (VBFrame.blankIcon == null) {
			VBFrame.blankIcon = new ImageIcon(this.getClass().getResource("images/fl_blankframe.png"));
		}
		if (VBFrame.frameIcon == null) {
			VBFrame.frameIcon = new ImageIcon(this.getClass().getResource("images/fl_frame.png"));
		}
		if (this.getChildCount() > 0) {
			return VBFrame.frameIcon;
		} else {
			return VBFrame.blankIcon;
		}
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		// Fields are written in a fixed order that readObject must read back in exactly the same
		// order.
		out.writeFloat(2.0005f); // format version marker
		out.writeInt(this.width);
		out.writeInt(this.height);
		out.writeObject(this.fill);
		out.writeInt(this.ticks);
		out.writeInt(this.timeScale);
		out.writeObject(this.elements);
		// Each written frame bumps the shared counter; a finished task throws
		// UserCancelledException, which aborts the whole stream.
		VBAnimation.incomingFrameCount++;
		final TaskDescription monitor = VBAnimation.staticTaskDescription;
		if (monitor != null) {
			if (monitor.isFinished()) {
				throw new UserCancelledException();
			}
			monitor.setProgress(VBAnimation.incomingFrameCount);
		}
	}
	
	
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The format marker is read and discarded; no field depends on its value.
		in.readFloat();
		this.width = in.readInt();
		this.height = in.readInt();

		this.fill = (Paint) in.readObject();
		this.ticks = in.readInt();
		this.timeScale = in.readInt();

		this.elements = (Vector) in.readObject();
		// Each child is pointed at this new instance, so getParent and getChildAt agree after
		// loading.
		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				((VBFrameComponent) this.elements.get(i)).setValue("PARENT", this);
			}
		}
		// Child images are cached right away instead of waiting for the first uncache.
		setNeedsToCache(true);
		cache();
		VBAnimation.incomingFrameCount++;
		final TaskDescription taskDescription = VBAnimation.staticTaskDescription;
		if (taskDescription != null) {
			if (taskDescription.isFinished()) {
				throw new UserCancelledException();
			}
			taskDescription.setProgress(VBAnimation.incomingFrameCount);
		}
	}

	public Enumeration children() {
		return this.elements.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(final int i) {
		// Index -1 or one past the end yields null; other negative indices reach Vector.get and
		// throw.
		if ((i == -1) || (i >= this.elements.size())) {
			return null;
		}
		return (TreeNode) this.elements.get(i);
	}

	public int getChildCount() {
		return this.elements.size();
	}

	/**
	 * Matches by identity, not equals; returns -1 when the node is absent.
	 */
	public int getIndex(final TreeNode n) {
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.elements.get(i) == n) {
				return i;
			}
		}
		return -1;
	}

	public TreeNode getParent() {
		return (TreeNode) this.getValue("PARENT");
	}

	/**
	 * Accepts any component except another frame; objects that are not components are refused.
	 */
	public boolean canAcceptChild(final TreeNode someNode) {
		if (someNode instanceof VBFrame) {
			return false;
		} else if (someNode instanceof VBFrameComponent) {
			return true;
		} else {
			return false;
		}
	}

	private static VBFrameGroup getParent(final VBFrame frame) {
		return (VBFrameGroup) frame.getValue("PARENT");
	}

	/**
	 * Reports not ready while any child image answers true to isCached; prepareToPaint calls
	 * getImage on exactly those children.
	 */
	public boolean isReadyToPaint() {
		for (int i = 0; i < this.getChildCount(); i++) {
			final VBFrameComponent obj = (VBFrameComponent) this.getChildAt(i);
			if ((obj instanceof VBFrameImage) && ((VBFrameImage) obj).isCached()) {
				return false;
			}
		}
		return true;
	}

	public boolean needsToCache() {
		return this.needsToCache;
	}

	public void prepareToPaint() {
		for (int i = 0; i < this.getChildCount(); i++) {
			final VBFrameComponent obj = (VBFrameComponent) this.getChildAt(i);
			if ((obj instanceof VBFrameImage) && ((VBFrameImage) obj).isCached()) {
				((VBFrameImage) obj).getImage();
			}
		}
	}

	/**
	 * Rejects anything that is not a frame, then copies on the event dispatch thread through
	 * VBCurve. Children are cloned one by one and re-parented to this frame. Parent, cache image
	 * path, name, unique ID and link ID are copied, so the copy carries the source's identity.
	 */
	public void assign(VBFrameComponent c) {
		if (!(c instanceof VBFrame)) {
			throw new RuntimeException("Illegal attempt to assign a " + c.getClass().getName() + " to a VBFrame.");
		} else {
			final VBFrame f = (VBFrame) c;
			super.assign(c);
			final Runnable runnable = new Runnable() { @SuppressWarnings("unchecked")
			public void run() {
				VBFrame.this.ticks = f.ticks;
				VBFrame.this.timeScale = f.timeScale;
				VBFrame.this.fill = f.fill;
				VBFrame.this.width = f.width;
				VBFrame.this.height = f.height;
				VBFrame.this.linkID = f.linkID;
				VBFrame.this.setValue("PARENT", c.getValue("PARENT"));
					VBFrame.this.setValue("Cache Image Path", c.getValue("Cache Image Path"));
					if (f.elements != null) {
						// A fresh vector replaces the old list; if the source has no list, this
						// frame keeps its existing children.
						VBFrame.this.elements = new Vector();
						for (int i = 0; i < f.elements.size(); i++) {
							final VBAnimationComponent x = (VBAnimationComponent) ((VBFrameComponent) f.elements.get(i)).clone();
							x.setValue("PARENT", VBFrame.this);
							VBFrame.this.elements.add(x);
						}
					}
					if (f.getValue("NAME") != null) {
						VBFrame.this.setValue("NAME", f.getValue("NAME"));
					}
					VBFrame.this.uniqueID = f.getUniqueID();
					VBFrame.this.linkID = f.getLinkID();
				}
			};
			VBCurve.runInEventDispatchThread(runnable, true);
		}
	}

	/* 
	 * Create a VisualCanvas from the current frame.  
	 * Create all of the visual components for the frame.   Attach
	 * those components to the visual canvas.
	 */
	public VisualCanvas convertToVisualCanvas() {
		// The canvas takes the fill and the animation's size, uses ticks as cadence, converts
		// children in order, then builds a thumbnail and caches before returning.
		final VisualCanvas vc = new VisualCanvas(this.getPaint(), this.getWidth(), this.getHeight());
		vc.setCadence(this.getTicks());
		vc.setTimeScale(this.getTimeScale());
		vc.setName(this.toString());
		for (int i = 0; i < this.getChildCount(); i++) {
			VBFrameComponent c = (VBFrameComponent) this.getChildAt(i);
			vc.add(c.convertToVisualMember(), false);
		}
		vc.guaranteeThumbnail(null);
		vc.cache();
		return vc;
	}

	public void list(final StringBuffer buffer, final StringBuffer indentBuffer) {
		// One line for the frame's name, then one deeper-indented line per child.
		buffer.append("\n" + indentBuffer + "  -" + this.getValue("NAME"));
		for (int i = 0; i < this.getChildCount(); i++) {
			buffer.append("\n" + indentBuffer + "    *" + this.getChildAt(i));
		}
	}

	@Override
	public Icon getThumbnail() {
		return this.createDefaultThumbnail();
	}

	/**
	 * The icon is sized so the smaller side matches preferredIconDimension, plus a 5 pixel margin.
	 * With 400x200 and a dimension of 50: sw=8, sh=4, scale=4, giving 105x55.
	 */
	public Icon createDefaultThumbnail() {
		return new Icon() {
			public int getIconWidth() {
				final int w = Math.max(1, VBFrame.this.getWidth());
				final int h = Math.max(1, VBFrame.this.getHeight());
				final double sw = w / preferredIconDimension;
				final double sh = h / preferredIconDimension;
				final double scaleFactor = Math.min(sw, sh);
				return (int) (w / scaleFactor + 5.0);
			}

			public int getIconHeight() {
				final int w = Math.max(1, VBFrame.this.getWidth());
				final int h = Math.max(1, VBFrame.this.getHeight());
				final double sw = w / preferredIconDimension;
				final double sh = h / preferredIconDimension;
				final double scaleFactor = Math.min(sw, sh);
				return (int) (h / scaleFactor + 5.0);
			}

			public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
				try {
					// Draws the uncached image through the same scale factor, restores the
					// caller's transform and logs any failure instead of throwing.
					final BufferedImage bi = VBFrame.this.uncache(null, "icon");
					final int w = Math.max(1, bi.getWidth());
					final int h = Math.max(1, bi.getHeight());
					final double sw = w / preferredIconDimension;
					final double sh = h / preferredIconDimension;
					final double scaleFactor = Math.min(sw, sh);
					final Graphics2D g2d = (Graphics2D) g;
					final AffineTransform originalXform = g2d.getTransform();
					AffineTransform newXform = new AffineTransform(originalXform);
					newXform.concatenate(AffineTransform.getScaleInstance(1 / scaleFactor, 1 / scaleFactor));
					g2d.setTransform(newXform);
					g2d.drawImage(bi, 0, 0, null);
					g2d.setTransform(originalXform);
					bi.flush();
				} catch (final Exception e) {
					ErrorManager.println(e);
				}
			}
		};
	}

	@Override
	public BufferedImage uncache(final BufferedImage bufferedImage, final String cacheImagePath) throws Exception {
		// Caches child images first whenever the frame is dirty, then lets the superclass produce
		// the image.
		if (this.needsToCache) {
			this.cache();
		}
		return super.uncache(bufferedImage, cacheImagePath);
	}

	public Object clone() {
		return new VBFrame(this);
	}

	/**
	 * Recomputes the size as the largest child width and height; an empty frame becomes 0x0.
	 */
	private void updateDimensions() {
		if (this.elements == null) {
			this.elements = new Vector();
		}
		this.width = 0;
		this.height = 0;
		for (int i = 0; i < this.elements.size(); i++) {
			this.width = Math.max(this.width, ((VBFrameComponent) this.elements.elementAt(i)).getWidth());
			this.height = Math.max(this.height, ((VBFrameComponent) this.elements.elementAt(i)).getHeight());
		}
	}

	public boolean isLeaf() {
		return false;
	}

	public void add(final MutableTreeNode newChild) {
		this.insert(newChild, this.getChildCount());
	}

	public void insert(final MutableTreeNode child, final int index) {
		if (child instanceof VBFrame) {
			throw new RuntimeException("A frame cannot be inserted inside another frame.");
		} else if (child instanceof VBFrameGroup) {
			throw new RuntimeException("A group of frames cannot be inserted inside another frame.");
		}
		// Index is clamped to [0, count]: -3 becomes 0, and 99 with two children becomes 2. Size
		// only grows here; removal recomputes it.
		this.elements.insertElementAt(child, Math.min(Math.max(index, 0), this.getChildCount()));
		this.width = Math.max(this.width, ((VBFrameComponent) child).getWidth());
		this.height = Math.max(this.height, ((VBFrameComponent) child).getHeight());
		((VBFrameComponent) child).setValue("PARENT", this);
		this.setNeedsToCache(true);
	}

	public void remove(final int index) {
		this.elements.remove(index);
		this.updateDimensions();
		this.setNeedsToCache(true);
	}

	public void remove(final MutableTreeNode aChild) {
		this.elements.remove(aChild);
		this.updateDimensions();
		this.setNeedsToCache(true);
	}

	@Override
	public void setSelected(final boolean newValue) {
		// A repeated value is ignored; after a real change the frame caches when it is deselected
		// or dirty.
		if (newValue == this.selected) {
			return;
		}
		super.setSelected(newValue);
		if (!this.selected || this.needsToCache) {
			this.cache();
		}
	}

	public void setNeedsToCache(final boolean b) {
		this.needsToCache = b;
	}

	public void cache() {
		// Children are cached under imageLock, so caching does not interleave with other holders
		// of that lock.
		synchronized (this.imageLock) {
			for (int i = 0; i < this.getChildCount(); i++) {
				if (this.getChildAt(i) instanceof VBFrameImage) {
					((VBFrameImage) this.getChildAt(i)).cache();
				}
			}
		}
	}

	/**
	 * Width and height come from the current animation, not from the fields that getBounds
	 * reports.
	 */
	public int getWidth() {
		return VBAnimation.currentInstance.getWidth();
	}

	public int getHeight() {
		return VBAnimation.currentInstance.getHeight();
	}

	public Paint getPaint() {
		return this.fill;
	}

	public void setPaint(Paint c) {
		this.fill = c;
	}

	/**
	 * Returns one reused transform, reset to identity or to a copy of xform, so changes a caller
	 * makes to it carry into later calls.
	 */
	public AffineTransform getTransform(AffineTransform xform) {
		if (this.transform == null) {
			this.transform = new AffineTransform();
		}
		this.transform.setToIdentity();
		if (xform != null) {
			this.transform.setTransform(xform);
		}
		return this.transform;
	}

	// draw all components in this frame, except one
	public void paintWithoutComponent(final Graphics g, final VBFrameComponent skip) {
		final Graphics2D g2D = (Graphics2D) g;
		g2D.setPaint(this.fill);
		// The fill covers the animation's effective area, not this frame's stored size.
		final int width = VBAnimation.currentInstance.getEffectiveWidth();
		final int height = VBAnimation.currentInstance.getEffectiveHeight();
		g2D.fillRect(0, 0, width, height);
		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				if (this.elements.elementAt(i) != skip) {
					((VBFrameComponent) this.elements.elementAt(i)).paint(g2D, false);
				}
			}
		}
	}

	// draw all components in this frame, except the two given ones
	public void paintWithoutComponents(final Graphics g, final VBFrameComponent one, final VBFrameComponent two) {
		final Graphics2D g2D = (Graphics2D) g;
		g2D.setPaint(this.fill);
		final int width = VBAnimation.currentInstance.getEffectiveWidth();
		final int height = VBAnimation.currentInstance.getEffectiveHeight();
		g2D.fillRect(0, 0, width, height);
		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				if ((this.elements.elementAt(i) != one) && (this.elements.elementAt(i) != two)) {
					((VBFrameComponent) this.elements.elementAt(i)).paint(g2D, false);
				}
			}
		}
	}

	public void paintBackground(final Graphics g) {
		final Graphics2D g2D = (Graphics2D) g;
		g2D.setPaint(this.fill);
		final int width = VBAnimation.currentInstance.getEffectiveWidth();
		final int height = VBAnimation.currentInstance.getEffectiveHeight();
		g2D.fillRect(0, 0, width, height);
	}

	/**
	 * asSelected is not used; every child is painted unselected over the background.
	 */
	public void paint(final Graphics g, final boolean asSelected) {
		final Graphics2D g2D = (Graphics2D) g;
		this.paintBackground(g);
		if (this.elements != null) {
			for (int i = 0; i < this.elements.size(); i++) {
				((VBFrameComponent) this.elements.elementAt(i)).paint(g2D, false);
			}
		}
	}

	/**
	 * Children are searched before the frame itself; null when no link ID matches.
	 */
	public VBFrameComponent getComponentForLinkID(int id) {
		for (int i = 0; i < this.elements.size(); i++) {
			if (((VBFrameComponent) this.elements.elementAt(i)).getLinkID() == id) {
				return (VBFrameComponent) this.elements.elementAt(i);
			}
		}
		if (this.getLinkID() == id)
			return this;
		else
			return null;
	}

	public boolean containsSelectedObject() {
		if (this.selected) {
			return true;
		}
		for (int i = 0; i < this.getChildCount(); i++) {
			if (((VBFrameComponent) this.getChildAt(i)).selected) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The frame matches itself by identity, and children match through equals.
	 */
	public boolean contains(VBFrameComponent c) {
		if (c == this) {
			return true;
		}
		if (this.elements == null) {
			return false;
		}
		for (int i = 0; i < this.elements.size(); i++) {
			if (this.elements.elementAt(i).equals(c)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setBounds(Rectangle bounds) {
	}

	/**
	 * Always a fixed 100x100 rectangle. getBounds reuses the same object, so a shape returned by
	 * one call is overwritten by the other.
	 */
	public Shape getOutline() {
		if (this.outline == null) { 
			this.outline = new Rectangle();
		} 
		outline.x = 0; 
		outline.y = 0; 
		outline.width = 100; 
		outline.height = 100; 
		return this.outline;
	}

	public Rectangle getBounds() {
		if (this.outline == null) { 
			this.outline = new Rectangle();
		} 
		outline.x = 0; 
		outline.y = 0; 
		outline.width = this.width; 
		outline.height = this.height; 
		return this.outline;
	}

	@Override
	public float getRotation() {
		return 0;
	}

	@Override
	public void setRotation(float rotation_radians) {
	}

	/**
	 * Double division: 10 ticks at 100 gives 0.1 s; a zero timeScale gives Infinity, or NaN when
	 * ticks is also zero.
	 */
	public double getDuration() {
		double duration = ((double)this.ticks) / ((double)this.timeScale);
		return duration;
	}

	public void setDuration(float seconds) {
		// The fraction's denominator becomes timeScale and its numerator becomes ticks, so
		// getDuration returns numerator/denominator; each setter may clear the parent's cached
		// duration.
		Fraction fraction = new Fraction(seconds);
		setTimeScale((int)fraction.denominator);
		setTicks((int)fraction.numerator);
	}
	
	
	static protected Icon blankIcon;
	static protected Icon frameIcon;
	
	public Paint fill = null;

	/**
	 * Grown by insert, recomputed on removal, serialized, and reported by getBounds.
	 */
	int width = 0;
	int height = 0;
	
	Rectangle outline;
}
