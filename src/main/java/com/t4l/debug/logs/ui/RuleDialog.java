/*
 * Modal editor for the stored list of log classification rules. The left side lists the rules from
 * ruleList, with buttons to add, remove and reapply them. Selecting a rule shows a LogRulePanel
 * for it on the right, and edits go straight into that rule object. Rules are loaded with
 * LogRule.getRules when the dialog is built and saved with LogRule.save when the window is
 * closing, and the save is skipped if loading failed. Reapplying runs every rule over every stored
 * log report on a background thread while a progress dialog with a cancel button is shown.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.LogFilter;
import com.t4l.debug.logs.LogReport;
import com.t4l.debug.logs.LogRule;
import com.t4l.error.ErrorDialog;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;
import com.t4l.util.ObservableList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RuleDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	ObservableList<LogRule> ruleList = new ObservableList<LogRule>();
	JButton applyAllButton = new JButton("Reapply All");
	JButton addRuleButton = new JButton(new PlusIcon(10, 10));
	JButton removeRuleButton = new JButton(new MinusIcon(10, 10));
	/**
	 * The JList reads ruleList through getListModelEDTMirror, so adds and removes on ruleList show
	 * up in the view.
	 */
	JList list = new JList(this.ruleList.getListModelEDTMirror());
	JScrollPane listScrollPane = new JScrollPane(this.list);
	JScrollPane ruleScrollPane = new JScrollPane(new LogRulePanel(new LogRule()));
	JPanel leftPanel = new JPanel(new GridBagLayout());
	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.leftPanel, this.ruleScrollPane);
	LogAppFrame frame;
	/**
	 * True only after the initial load succeeds; it guards the save on close.
	 */
	private boolean rulesLoaded;
	public RuleDialog(final LogAppFrame frame) {
		super(frame);
		this.frame = frame;
		setTitle("Log Classification Rules");
		setModal(true);
		getContentPane().add(this.splitPane);

		this.ruleScrollPane.setPreferredSize(new Dimension(400, 300));
		this.list.setCellRenderer(new LabelCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				LogRule rule = (LogRule) value;
				// The label is key and value joined by a space; when both are empty it is " ",
				// which trims to nothing and becomes "Untitled".
				String name = rule.getKey() + " " + rule.getValue();
				if (name.trim().length() == 0) {
					name = "Untitled";
				}
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});


		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0; c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.leftPanel.add(this.listScrollPane, c);
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0.0;
		c.weightx = 0.0;
		this.leftPanel.add(this.addRuleButton, c);
		c.gridx++;
		this.leftPanel.add(this.applyAllButton, c);
		c.gridx++;
		this.leftPanel.add(this.removeRuleButton, c);


		c.gridx++;
		c.weightx = 1.0;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		this.leftPanel.add(fluff, c);

		this.addRuleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				addRule();
			}
		});

		this.removeRuleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				removeRule();
			}
		});

		this.applyAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				reapplyAllRules();
			}
		});
		this.list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateControls();
			}
		});
		// Runs once before anything is selected, so the right side starts as a blank panel and the
		// remove button starts disabled.
		updateControls();
		this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		try {
			// A failure here is only printed; the list stays empty and rulesLoaded stays false, so
			// closing saves nothing.
			this.ruleList.setAll(LogRule.getRules());
			this.rulesLoaded = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent evt) {
					try {
						if (RuleDialog.this.rulesLoaded) {
							LogRule.save(RuleDialog.this.ruleList.toArray(new LogRule[RuleDialog.this.ruleList.size()]));
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorDialog.show(e, "The rules could not be saved.", false);
					}
				}
		});
		pack();
		setLocationRelativeTo(null);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Done on the event queue after construction, so the first rule, if any, is
				// selected and its editor shown when the dialog opens.
				if (RuleDialog.this.ruleList.size() > 0) {
					RuleDialog.this.list.setSelectedIndex(0);
				}
			}
		});
	}

	/**
	 * Swaps the right-hand view to match the selection: a blank panel when nothing is selected,
	 * otherwise a LogRulePanel built anew for the selected rule each time.
	 */
	protected void updateControls() {
		int i = this.list.getSelectedIndex();
		this.removeRuleButton.setEnabled(i != -1);
		if (i == -1) {
			JPanel fluff = new JPanel();
			this.ruleScrollPane.getViewport().setView(fluff);
		} else {
			// The JList index is used directly on ruleList, so both must hold the rules in the
			// same order.
			LogRule rule = this.ruleList.get(i);
			this.ruleScrollPane.getViewport().setView(new LogRulePanel(rule));
		}
	}

	public void addRule() {
		// Starts from the frame's current filters, each passed through cloneFilter; the rule is
		// appended to the list but not selected.
		LogRule newRule = new LogRule();
		for (LogFilter f : this.frame.filterList.getFilters()) {
			newRule.addFilter(f.cloneFilter());
		}
		this.ruleList.add(newRule);
	}

	public void removeRule() {
		int i = this.list.getSelectedIndex();
		// With no selection, i is -1 and nothing is removed.
		if (i != -1) {
			this.ruleList.remove(i);
		}
	}

	public void reapplyAllRules() {

		final TaskDescription taskDescription = new TaskDescription();
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final QDialog d = new QDialog(this, "Applying Rules", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
		d.pack();
		d.setLocationRelativeTo(null);
		// The worker walks every report index from LogReport, loads each report and passes it to
		// every rule in list order.
		Thread thread = new Thread("applying rules") {
			@Override
			public void run() {
				try {
					// Rules are taken from ruleList, so unsaved edits in this dialog apply.
					LogRule[] rules = RuleDialog.this.ruleList.toArray(new LogRule[RuleDialog.this.ruleList.size()]);
					Iterator<Long> iterator = LogReport.getLogIndexIterator();
					long span = LogReport.getLogReportCount();
					long ctr = 0;
					while (iterator.hasNext()) {
						long index = iterator.next();
						// Cancellation is checked once per report, before the report is loaded.
						taskDescription.checkCancellation();
						taskDescription.setNote("Processing " + index + "...");
						try {
							LogReport report = LogReport.get(index, true);
							for (LogRule rule : rules) {
								rule.applyRule(report);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Progress on a 0..1000 scale, from the count of reports finished before
						// this one; with span 400, the 100th report (ctr 99) gives 247.
						int t = (int)(ctr++ / (double)span * 1000.0);
						taskDescription.setProgress(t, 1000);
					}
					taskDescription.finish();
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Runs on every exit path, so the progress dialog is always hidden, and from
					// the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							d.setVisible(false);
						}
					});
				}
			}
		};
		thread.start();
		d.setVisible(true);
		// Once setVisible returns and the task has not finished, the task is cancelled so that the
		// worker's next checkCancellation can stop it.
		if (!taskDescription.isFinished()) {
			taskDescription.cancel();
		}

	}


}
