/*
 * Lists the application's open, titled windows as a folder and shows each window as a location
 * that can be pictured. A window is identified by its frame object rather than its path. Its
 * thumbnail is painted on the event dispatch thread and then scaled to the requested size.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The windows that are open, as a folder whose children are {@link WindowLocation}s.
 */
public class OpenWindowListLocation extends IOLocation {

	/** An open window. */
	public static class WindowLocation extends IOLocation {
		private final Frame frame;

		public WindowLocation(Frame frame) {
			this.frame = frame;
		}

		public Frame getFrame() {
			return frame;
		}

		public String getName() {
			return frame.getTitle();
		}

		public String getPath() {
			// Windows with the same title share this path, which is why equals and hashCode go by
			// the frame instead.
			return "window:" + frame.getTitle();
		}

		public boolean isDirectory() {
			return false;
		}

		public IOLocation getParent() {
			// A fresh list each time still equals any other list, since they share the class and
			// the "windows:" path.
			return new OpenWindowListLocation();
		}

		public boolean exists() {
			return frame.isShowing();
		}

		/** A picture of the window's contents, painted on the event dispatch thread (elsewhere it can deadlock with it). */
		public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
			// For a JFrame only the content pane is painted, which leaves out its menu bar.
			final Component c = frame instanceof JFrame ? ((JFrame) frame).getContentPane() : frame;
			// A component that has not been laid out has no size to paint, so it gets the plain
			// file icon picture.
			if (c.getWidth() <= 0 || c.getHeight() <= 0)
				return super.getThumbnail(size, cancellable);
			return scale(MiscAWT.invokeAndWait(new MiscAWT.Invocation<BufferedImage>() {
				public BufferedImage invoke() {
					BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();
					c.printAll(g);
					g.dispose();
					return image;
				}
			}), size);
		}

		public boolean equals(Object obj) {
			return obj instanceof WindowLocation && ((WindowLocation) obj).frame == frame;
		}

		public int hashCode() {
			return frame.hashCode();
		}
	}

	public String getName() {
		return Strings.Get("OpenWindowListLocation.name");
	}

	public String getPath() {
		return "windows:";
	}

	public boolean isDirectory() {
		return true;
	}

	/** Adds the showing windows that have a title. */
	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) {
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			// Frame.getFrames also returns hidden and disposed frames, so only frames that are
			// showing and have a non-empty title are listed.
			if (frames[i].isShowing() && frames[i].getTitle() != null && frames[i].getTitle().length() > 0)
				dest.add(new WindowLocation(frames[i]));
		}
	}
}
