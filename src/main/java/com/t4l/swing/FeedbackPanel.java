/*
 * Displays a task's title, note, progress and the note of its active sub-task in a four-row grid,
 * and keeps them current while the panel is in a displayed hierarchy. addNotify registers a
 * listener on the task and removeNotify removes it, so a panel taken off screen leaves no listener
 * behind. Change events from any thread set an atomic flag and post one refresh. Further events
 * that arrive before that refresh runs are merged into it, since it reads the task's whole state
 * afresh.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows the state of a {@link TaskDescription}: its title, its note, a progress bar and the note
 * of its active sub-task. The panel follows the task while it is displayed; changes made on
 * other threads are gathered and shown on the event dispatch thread.
 */
public class FeedbackPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TaskDescription task;
	private final JLabel titleLabel = new JLabel();
	private final JLabel noteLabel = new JLabel(" ");
	private final JLabel subNoteLabel = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar();
	/**
	 * True from the moment a refresh is posted until it starts; it is cleared before refresh() so
	 * that a change during the refresh posts another one.
	 */
	private final AtomicBoolean refreshPending = new AtomicBoolean(false);

	private final Runnable refreshRunnable = new Runnable() {
		public void run() {
			refreshPending.set(false);
			refresh();
		}
	};

	private final ChangeListener taskListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// Only the event that flips the flag from false to true posts a refresh; for example,
			// ten changes in a burst give one refresh.
			if (refreshPending.compareAndSet(false, true))
				SwingUtilities.invokeLater(refreshRunnable);
		}
	};

	/** @param task the task to show. */
	public FeedbackPanel(TaskDescription task) {
		super(new GridBagLayout());
		if (task == null)
			throw new NullPointerException();
		this.task = task;
		setOpaque(false);

		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		// One point smaller than the label's default font.
		subNoteLabel.setFont(subNoteLabel.getFont().deriveFont(subNoteLabel.getFont().getSize2D() - 1));
		// Fixes the preferred width at 320 pixels and keeps the height the look gives.
		progressBar.setPreferredSize(new Dimension(320, progressBar.getPreferredSize().height));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 6, 0);
		add(titleLabel, c);
		c.gridy++;
		c.insets = new Insets(0, 0, 4, 0);
		add(noteLabel, c);
		c.gridy++;
		add(progressBar, c);
		c.gridy++;
		c.insets = new Insets(0, 0, 0, 0);
		add(subNoteLabel, c);

		// Fills the labels before the panel is shown; addNotify refreshes again because the task
		// may change while no listener is attached.
		refresh();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		task.addChangeListener(taskListener);
		refresh();
	}

	@Override
	public void removeNotify() {
		task.removeChangeListener(taskListener);
		super.removeNotify();
	}

	/** Shows the current state of the task. */
	protected void refresh() {
		String title = task.getTitle();
		titleLabel.setText(title == null ? "" : title);
		titleLabel.setVisible(title != null && title.length() > 0);

		TaskDescription.SubTaskDescription subTask = task.getActiveSubTask();
		String note = task.getNote();
		if (task.isCancelled()) {
			note = Strings.getDefaultStrings().get("FeedbackPanel.cancelling");
		} else if ((note == null || note.length() == 0) && subTask != null) {
			note = subTask.getNote();
			subTask = null;
		}
		// A single space keeps the label's height when there is no text.
		noteLabel.setText(note == null || note.length() == 0 ? " " : note);
		String subNote = subTask == null ? null : subTask.getNote();
		subNoteLabel.setText(subNote == null || subNote.length() == 0 ? " " : subNote);

		// A task that does not report progress of its own shows the progress of its active step.
		TaskDescription source = task;
		if (task.isIndeterminate() && task.getActiveSubTask() != null)
			source = task.getActiveSubTask();
		// A task that is finished and not cancelled shows a full bar, whatever its own range says.
		if (task.isFinished() && !task.isCancelled()) {
			progressBar.setIndeterminate(false);
			progressBar.setMinimum(0);
			progressBar.setMaximum(1);
			progressBar.setValue(1);
		} else if (source.isIndeterminate()) {
			progressBar.setIndeterminate(true);
		} else {
			int min = source.getMinimum();
			// Clamping keeps the bar's model valid when the source reports a maximum below its
			// minimum or progress outside the range; for example, min 0, max 10 and progress 12
			// show 10.
			int max = Math.max(min, source.getMaximum());
			int value = Math.max(min, Math.min(max, source.getProgress()));
			progressBar.setIndeterminate(false);
			progressBar.setMinimum(min);
			progressBar.setMaximum(max);
			progressBar.setValue(value);
		}
	}
}
