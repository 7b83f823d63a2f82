/*
 * Shows a task's progress in a modal QDialog whose Cancel button and close box both cancel the
 * task. A change listener on the task disposes the dialog once the task reports it is finished.
 * The show override opens the dialog on the event thread without blocking a worker thread that
 * calls it.
 */
package com.t4l.swing;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A modal dialog that shows the progress of a {@link TaskDescription} with a Cancel button, and
 * closes itself when the task finishes or is cancelled. Pressing Cancel (or closing the dialog)
 * cancels the task.
 * <p>
 * Shown from the event dispatch thread it blocks like any modal dialog. Shown from another
 * thread, it is opened on the event dispatch thread and the calling thread goes on at once, so
 * that thread can do the work the dialog describes.
 */
public class ModalDialogFeedbackManager extends QDialog {

	private static final long serialVersionUID = 1L;

	private final TaskDescription task;

	/**
	 * Change events may come from the worker thread, so dispose is passed to the event thread; the
	 * listener removes itself first, so it handles only the first finished event.
	 */
	private final ChangeListener taskListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (task.isFinished()) {
				task.removeChangeListener(this);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dispose();
					}
				});
			}
		}
	};

	/**
	 * @param owner the frame the dialog belongs to, or <code>null</code>.
	 * @param task the task to show; its title is the dialog's title.
	 */
	public ModalDialogFeedbackManager(Frame owner, TaskDescription task) {
		// Closeable is true, so the close box hides the dialog as well as cancelling the task
		// through the window listener below.
		super(owner, task.getTitle(), null, new FeedbackPanel(task), DialogFooter.createDialogFooter(
				DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL), true);
		this.task = task;
		getFooter().getButton(DialogFooter.CANCEL_OPTION).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ModalDialogFeedbackManager.this.task.cancel();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ModalDialogFeedbackManager.this.task.cancel();
			}
		});
		task.addChangeListener(taskListener);
	}

	/** Opens the dialog, unless its task has already ended; see the class comment. */
	@Override
	@Deprecated
	public void show() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Checked again when the queued show runs: a task that finished meanwhile has
					// already fired the listener, which removed itself, so nothing would dispose a
					// dialog shown now.
					if (!task.isFinished())
						ModalDialogFeedbackManager.super.show();
				}
			});
			return;
		}
		if (!task.isFinished())
			super.show();
	}
}
