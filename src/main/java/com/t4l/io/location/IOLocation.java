/*
 * Defines the common shape of every place the file panels browse: subclasses must give a name, a
 * path and whether they are folders, and override only what they can do. The defaults describe a
 * location that exists, has no parent, children or known size, and refuses delete, read and write
 * with an IOException naming its path. The path is the identity: equals, hashCode and toString all
 * go through getPath. Group lets several locations count who still uses a shared resource.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A place the open, save and export panels work on: a local file or folder, a project in an
 * online store, a file on an FTP server, an open window, or a list such as the recent documents.
 * A location that is a directory lists its children; one that holds data has streams.
 */
public abstract class IOLocation {

	/**
	 * Locations that share a resource, such as a connection to a server. While a consumer holds
	 * the group the resource stays open; when the last one is released, {@link #close()} runs.
	 */
	public static class Group {
		/**
		 * Each consumer is a fresh object, so keys never collide and only the holder of a key can
		 * release it.
		 */
		private final Set<Object> consumers = new HashSet<Object>();

		/** @return the key to release the consumer with. */
		public synchronized Object addConsumer() {
			Object key = new Object();
			consumers.add(key);
			return key;
		}

		public synchronized void releaseConsumer(Object key) {
			// A key that is not held, or is released twice, changes nothing, so close runs once
			// each time the set empties; the group can be taken again afterward. close runs while
			// the group's lock is held.
			if (consumers.remove(key) && consumers.isEmpty())
				close();
		}

		public synchronized boolean isConsumed() {
			return !consumers.isEmpty();
		}

		/** Frees the shared resource; called when the last consumer is released. */
		protected void close() {
		}
	}

	/** @return the name to show, with its suffix if it has one. */
	public abstract String getName();

	/** @return a text that names this location, which {@link IOLocationFactory#createIOLocation(String)} reads back where possible. */
	public abstract String getPath();

	public abstract boolean isDirectory();

	/** @return the folder that holds this location, or null. */
	public IOLocation getParent() {
		return null;
	}

	/** @return the location of that name in this folder (which need not exist yet), or null if this location holds none. */
	public IOLocation getChild(String name) {
		return null;
	}

	/** Adds the children of this folder to <code>dest</code>, stopping early when cancelled. */
	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) throws IOException {
	}

	public boolean exists() {
		return true;
	}

	/** @return the size in bytes, or -1 if unknown. */
	public long length() {
		return -1;
	}

	/** Deletes this location (a folder with what it holds). */
	public void delete() throws IOException {
		// Subclasses that can delete override this; the message names the location by its path.
		throw new IOException(getPath() + " can't be deleted.");
	}

	/** Forgets what this location remembers of its state, so it is read again. */
	public void flush() {
	}

	/** @return the group this location shares a resource with, or null. */
	public Group getGroup() {
		return null;
	}

	public InputStream createInputStream() throws IOException {
		throw new IOException(getPath() + " can't be read.");
	}

	/** @return a stream that replaces the data of this location. */
	public OutputStream createOutputStream() throws IOException {
		throw new IOException(getPath() + " can't be written.");
	}

	/** @return a picture of this location no larger than <code>size</code>: here the look-and-feel's file or folder icon. */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		// The icon is centred; an icon larger than size gets a negative offset and is clipped. If
		// the look and feel has no icon, the picture stays fully transparent.
		Icon icon = UIManager.getIcon(isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		if (icon != null) {
			Graphics2D g = image.createGraphics();
			icon.paintIcon(null, g, (size.width - icon.getIconWidth()) / 2, (size.height - icon.getIconHeight()) / 2);
			g.dispose();
		}
		return image;
	}

	/** @return the image scaled to fit in <code>size</code>, keeping its proportions. */
	protected static BufferedImage scale(BufferedImage image, Dimension size) {
		// k never exceeds 1, so small images are not enlarged. For example, 400 by 200 into 100 by
		// 100 gives k = min(1, 0.25, 0.5) = 0.25 and a 100 by 50 result.
		double k = Math.min(1, Math.min(size.getWidth() / image.getWidth(), size.getHeight() / image.getHeight()));
		// At least 1 pixel each way, since a BufferedImage with a width or height of 0 can't be
		// made.
		int w = Math.max(1, (int) (image.getWidth() * k)), h = Math.max(1, (int) (image.getHeight() * k));
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return dest;
	}

	public boolean equals(Object obj) {
		// Two locations are equal only when their classes match exactly and their paths are equal;
		// hashCode uses the same path to stay consistent.
		return obj != null && obj.getClass() == getClass() && ((IOLocation) obj).getPath().equals(getPath());
	}

	public int hashCode() {
		return getPath().hashCode();
	}

	public String toString() {
		return getPath();
	}
}
