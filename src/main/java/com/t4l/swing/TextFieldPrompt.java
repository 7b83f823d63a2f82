/*
 * Lays a label over a text field as a hint that is shown only while the field's document is empty.
 * The constructor styles the label from the field's font and insets, puts it inside the field with
 * a BorderLayout, and hooks document and focus events to updateVisibility, the one place the label
 * is shown or hidden.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A grey hint shown inside an empty text field, such as an example of what to type. The hint
 * is a label placed over the field; it disappears as soon as the field holds text.
 */
public class TextFieldPrompt extends JLabel {

	private static final long serialVersionUID = 1L;

	private final JTextField field;

	/**
	 * Adds a prompt to a text field.
	 *
	 * @param field the field to show the prompt in.
	 * @param text the prompt, for example <code>"5/15/2015"</code>.
	 */
	public TextFieldPrompt(JTextField field, String text) {
		super(text);
		this.field = field;
		setForeground(new Color(0x999999));
		setFont(field.getFont().deriveFont(Font.ITALIC));
		setHorizontalAlignment(SwingConstants.LEADING);
		// Copies the field's insets so the hint's text starts where typed text would, one pixel
		// further in on the left.
		setBorder(BorderFactory.createEmptyBorder(field.getInsets().top, field.getInsets().left + 1,
				field.getInsets().bottom, field.getInsets().right));

		// Replaces the field's layout so the label fills the whole field at CENTER.
		field.setLayout(new BorderLayout());
		field.add(this, BorderLayout.CENTER);

		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateVisibility();
			}

			public void removeUpdate(DocumentEvent e) {
				updateVisibility();
			}

			public void changedUpdate(DocumentEvent e) {
				updateVisibility();
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				updateVisibility();
			}

			public void focusLost(FocusEvent e) {
				updateVisibility();
			}
		});
		// Sets the starting state, so a field that already holds text hides its hint at once.
		updateVisibility();
	}

	void updateVisibility() {
		setVisible(field.getDocument().getLength() == 0);
	}
}
