/*
 * Edits one LogRule: the rule's filter list sits on top inside a LogFilterListPanel, and below it
 * are the key and value that the rule sets when its conditions hold. The key combo and the value
 * field write into the rule on every change. installUI builds the whole layout when the panel is
 * made and again each time the rule's filter list changes.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.LogApp;
import com.t4l.debug.logs.LogRule;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LogRulePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	LogRule rule;
	LogFilterListPanel filterListPanel;
	JComboBox keyComboBox = new JComboBox();
	JTextField valueTextField = new JTextField(8);

	public LogRulePanel(LogRule rule) {
		this.rule = rule;
		this.filterListPanel = new LogFilterListPanel(rule.getLogList());
		// Registered after the LogFilterListPanel's own listener on the same list; installUI adds
		// that same panel instance again rather than making a new one.
		rule.getLogList().addListChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				installUI();
			}
		});


		// Editable, so a key outside LogApp.allHeaderKeys can be typed in.
		this.keyComboBox.setEditable(true);
		for (String s : LogApp.allHeaderKeys) {
			this.keyComboBox.addItem(s);
		}
		installUI();
		// The current key is selected before the listener is attached, so loading it does not call
		// setKey.
		this.keyComboBox.setSelectedItem(rule.getKey());
		this.keyComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String s = (String) LogRulePanel.this.keyComboBox.getSelectedItem();
				// A cleared selection is stored as an empty string, not null.
				if (s == null) {
					s = "";
				}
				LogRulePanel.this.rule.setKey(s);
			}
		});

		// Set before the document listener is added, so loading the value does not write it back
		// into the rule.
		this.valueTextField.setText(rule.getValue());
		this.valueTextField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				LogRulePanel.this.rule.setValue(LogRulePanel.this.valueTextField.getText());
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

		});

	}

	protected void installUI() {
		this.removeAll();
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0; c.weighty = 0.0;
		c.insets = new Insets(14, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// The heading and the filter list span every column; the row below uses single cells for
		// "Then set", the key, "to" and the value, and only the value field takes extra width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(new JLabel("When these conditions are met:"), c);
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		add(this.filterListPanel, c);
		c.gridy++;

		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 1;
		c.weightx = 0.0;
		add(new JLabel("Then set "), c);
		c.gridx++;
		add(this.keyComboBox, c);
		c.gridx++;
		add(new JLabel(" to "), c);
		c.gridx++;
		c.weightx = 1.0;
		add(this.valueTextField, c);

		c.gridy++;
		// The last row holds an empty, transparent panel with weighty 1 that takes all spare
		// height, keeping the rows above at the top.
		c.weighty = 1.0;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		add(fluff, c);
		// Revalidation is deferred to the event queue, after all the components have been swapped.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				revalidate();
			}
		});
	}

}
