/*
 * Edits one LogFilter as a row of controls: a key choice, a date comparator shown only for the
 * "Date" type, a phrase field, and add and remove buttons. Each control writes straight into the
 * filter when it changes. The comparator combo sets the comparator, the key combo sets the type
 * through refreshType, and every text edit goes through setPhrase, with the text turning red when
 * that call throws. The add and remove buttons start hidden, and the owner decides whether to show
 * and wire them.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.LogFilter;
import com.t4l.error.ErrorManager;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.RoundRectButtonUI;
import com.t4l.swing.TextFieldPrompt;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LogFilterPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	LogFilter filter;
	JComboBox<String> dateComparatorComboBox = new JComboBox<String>();
	LogAppFrame.KeyComboBox comboBox = new LogAppFrame.KeyComboBox(true, true, true);
	JTextField textField = new JTextField(5);
	JButton addButton = new JButton(new PlusIcon(8, 8));
	JButton removeButton = new JButton(new MinusIcon(8, 8));
	/**
	 * Prompt drawn in the empty phrase field; refreshType sets it to a sample date for the "Date"
	 * type and to blank otherwise.
	 */
	TextFieldPrompt prompt = new TextFieldPrompt(this.textField, "");

	public LogFilterPanel(LogFilter f) {
		this.filter = f;
		this.dateComparatorComboBox.addItem("is before");
		this.dateComparatorComboBox.addItem("is not before");
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.insets = new Insets(4, 4, 4, 4);

		add(this.comboBox, c);
		c.gridx++;
		add(this.dateComparatorComboBox, c);
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(this.textField, c);

		c.gridx++;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(4, 4, 4, 0);
		add(this.addButton, c);

		c.gridx++;
		c.insets = new Insets(4, 0, 4, 4);
		add(this.removeButton, c);


		ButtonCluster.install(new AbstractButton[] {this.addButton, this.removeButton}, new RoundRectButtonUI(), false);

		// Kept hidden until a container that handles adding and removing turns them on, as
		// LogFilterListPanel does.
		this.addButton.setVisible(false);
		this.removeButton.setVisible(false);

		this.dateComparatorComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				LogFilterPanel.this.filter.setDateComparator((String) LogFilterPanel.this.dateComparatorComboBox.getSelectedItem());
			}
		});
		this.comboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e){
				// Ignores events fired while the key combo reports that it is adjusting, so only a
				// settled choice reaches refreshType.
				if (LogFilterPanel.this.comboBox.isAdjusting()) {
					return;
				}
				// refreshType runs later on the event queue, not inside the combo's own action
				// dispatch.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						refreshType();
					}
				});

			}
		});
		this.textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			// Checks the field's current text, not the phrase argument, by handing it to the
			// filter; a ParseException or any runtime exception is logged and counted as invalid.
			protected boolean isValidPhrase(String phrase) {
				try {
					LogFilterPanel.this.filter.setPhrase(LogFilterPanel.this.textField.getText());
				} catch (ParseException e) {
					ErrorManager.println(e);
					return false;
				} catch (RuntimeException e) {
					ErrorManager.println(e);
					return false;
				}
				return true;
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
					// Validation runs later on the event thread, after the document change is in
					// place; the text is black when setPhrase accepts it and red when it throws.
					SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						LogFilterPanel.this.textField.setForeground(isValidPhrase(LogFilterPanel.this.textField.getText())? Color.black : Color.red);
					}
				});
			}

		});

		// Listeners are attached by now, so loading the filter's values into the controls fires
		// them, and the phrase passes through setPhrase again.
		this.textField.setText(f.getPhrase());
		this.comboBox.setSelectedItem(f.getType());
		// With a null comparator the combo stays on its first item, "is before", and nothing is
		// written to the filter.
		if (f.getDateComparator() != null) {
			this.dateComparatorComboBox.setSelectedItem(f.getDateComparator());
		}
		// Called directly so that the comparator's visibility and the filter's type match the key
		// choice before the panel is shown.
		refreshType();
	}
	public JButton getAddButton() {
		return this.addButton;
	}
	public JButton getRemoveButton() {
		return this.removeButton;
	}
	private void refreshType() {
		String type = (String) this.comboBox.getSelectedItem();
		// Written as "Date".equals(type), so a null selection just counts as not a date.
		this.prompt.setText("Date".equals(type)? "12/31/2010" : "");
		this.dateComparatorComboBox.setVisible("Date".equals(type));
		this.filter.setType(type);
	}
}
