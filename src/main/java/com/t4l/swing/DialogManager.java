/*
 * Queues runnables that show dialogs and runs them one at a time on the event dispatch thread.
 * showLater adds to a shared queue under the queue's lock and posts the pump. The pump takes the
 * head only when no queued runnable is running, and posts itself again afterwards if more are
 * waiting. A modal dialog shown inside run() keeps the event thread busy with a nested event loop,
 * so a pump dispatched meanwhile sees running set and returns, and the next dialog waits for the
 * close. A DialogRunnable gets its frame from showLater's owner, or else from findFrame when it
 * runs.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Shows dialogs one after another on the event dispatch thread. Code on any thread may ask for a
 * dialog; while a modal dialog of this manager is open, the next one waits until it is closed, so
 * dialogs never pile up on top of each other.
 */
public class DialogManager {

	/**
	 * Shows a dialog for a frame. The frame is the owner given to
	 * {@link DialogManager#showLater(Component, Runnable)}, or else the application's active (or
	 * first visible) frame.
	 */
	public static abstract class DialogRunnable implements Runnable {

		/**
		 * Set by showLater only when an owner is given; when it is null, findFrame is asked at the
		 * time of running.
		 */
		Frame frame;

		/**
		 * Shows the dialog; runs on the event dispatch thread.
		 *
		 * @param frame the frame to own the dialog, or <code>null</code> if there is none.
		 */
		public abstract void run(Frame frame);

		public final void run() {
			run(frame != null ? frame : findFrame());
		}
	}

	private static final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	/** Whether a queued runnable is running now; only read and written on the event thread. */
	private static boolean running = false;

	private static final Runnable pump = new Runnable() {
		public void run() {
			// This is the re-entry case: a pump dispatched while a modal dialog is open inside
			// next.run() returns here and leaves the queue untouched. The finally step below posts
			// the pump again once that dialog closes.
			if (running)
				return;
			Runnable next;
			synchronized (queue) {
				if (queue.isEmpty())
					return;
				next = queue.removeFirst();
			}
			running = true;
			try {
				next.run();
			} catch (RuntimeException e) {
				// A failing runnable is reported and does not stop the queue.
				e.printStackTrace();
			} finally {
				running = false;
				synchronized (queue) {
					// Posting again instead of looping lets events queued meanwhile run between
					// two dialogs.
					if (!queue.isEmpty())
						SwingUtilities.invokeLater(this);
				}
			}
		}
	};

	private DialogManager() {
	}

	/**
	 * Shows a dialog later, after the dialogs asked for before it.
	 *
	 * @param runnable the code that shows the dialog.
	 */
	public static void showLater(Runnable runnable) {
		showLater(null, runnable);
	}

	/**
	 * Shows a dialog later, after the dialogs asked for before it.
	 *
	 * @param owner a component of the window the dialog belongs to, or <code>null</code>; a
	 * {@link DialogRunnable} is given its frame.
	 * @param runnable the code that shows the dialog.
	 */
	public static void showLater(Component owner, Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		// An owner's frame is fixed now, on the caller's thread; without an owner the frame is
		// looked up when the runnable runs.
		if (runnable instanceof DialogRunnable && owner != null)
			((DialogRunnable) runnable).frame = getFrame(owner);
		synchronized (queue) {
			queue.add(runnable);
		}
		// Each call posts one pump; a surplus pump finds the queue empty or running set and
		// returns.
		SwingUtilities.invokeLater(pump);
	}

	private static Frame getFrame(Component c) {
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		// Climbs owner windows until it reaches a Frame; for example, a dialog owned by a dialog
		// owned by a frame gives that frame. The result is null if there is none.
		while (w != null && !(w instanceof Frame)) {
			w = w.getOwner();
		}
		return (Frame) w;
	}

	/** @return the active frame, else the first visible frame, else <code>null</code>. */
	static Frame findFrame() {
		Frame[] frames = Frame.getFrames();
		for (Frame f : frames) {
			if (f.isActive())
				return f;
		}
		// Reached only when no frame is active, for example when another application has the
		// focus.
		for (Frame f : frames) {
			if (f.isVisible())
				return f;
		}
		return null;
	}
}
