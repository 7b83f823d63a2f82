/*
 * Searches the text of a JTextComponent for the phrase typed into the bar's own field, selecting
 * and scrolling to each match and marking matches with highlighter tags that the bar keeps in a
 * list. Every trigger (typing, Enter and Shift+Enter, the buttons and both check boxes) ends in
 * search, which first clears the bar's old marks, so the list only ever holds the marks of the
 * latest search. Listeners on the searched component's document, and on its document property,
 * drop those marks when its text shrinks or its document is replaced.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * A bar that finds text in a <code>JTextComponent</code>: the search starts while the phrase
 * is typed, Enter (or Next) goes to the next match and Shift+Enter (or Previous) to the one
 * before; the search wraps around the ends of the text. The current match is selected and
 * scrolled into view, and "Highlight All" marks every match. Ctrl+F (Command+F on a Mac) in the
 * searched component moves the focus to the bar.
 */
public class TextSearchBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Highlighter.HighlightPainter CURRENT_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(0x38d878));
	private static final Highlighter.HighlightPainter ALL_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(0xffef7a));

	private final JTextComponent textComponent;
	private final JTextField field = new JTextField(18);
	private final JButton nextButton = new JButton(Strings.getDefaultStrings().get("TextSearchBar.next"));
	private final JButton previousButton = new JButton(Strings.getDefaultStrings().get("TextSearchBar.previous"));
	private final JCheckBox highlightAllBox = new JCheckBox(Strings.getDefaultStrings().get("TextSearchBar.highlightAll"));
	private final JCheckBox matchCaseBox = new JCheckBox(Strings.getDefaultStrings().get("TextSearchBar.matchCase"));
	private final JLabel statusLabel = new JLabel();
	/**
	 * Tags returned by the highlighter for this bar's marks; clearHighlights removes exactly these
	 * and leaves any other highlights of the component alone.
	 */
	private final List<Object> highlights = new ArrayList<Object>();

	/**
	 * Creates a bar in the style of a web browser's find bar: a label, the search field, Next and
	 * Previous buttons, the "Highlight All" and "Match Case" options and a status text.
	 *
	 * @param textComponent the component to search.
	 */
	public static TextSearchBar createFirefoxStyleBar(JTextComponent textComponent) {
		return new TextSearchBar(textComponent);
	}

	/** @param textComponent the component to search. */
	protected TextSearchBar(JTextComponent textComponent) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 2));
		if (textComponent == null)
			throw new NullPointerException();
		this.textComponent = textComponent;

		add(new JLabel(Strings.getDefaultStrings().get("TextSearchBar.find")));
		add(field);
		add(nextButton);
		add(previousButton);
		add(highlightAllBox);
		add(matchCaseBox);
		add(statusLabel);
		highlightAllBox.setOpaque(false);
		matchCaseBox.setOpaque(false);

		// Each edit of the phrase searches again from the selection start, so a selected match
		// still counts as the phrase grows: with "ab" selected at 10..12, typing "c" finds "abc"
		// at 10 if it is there, instead of jumping past it.
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				search(true, true);
			}

			public void removeUpdate(DocumentEvent e) {
				search(true, true);
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == nextButton) {
					search(true, false);
				} else if (src == previousButton) {
					search(false, false);
				} else {
					// Only the two check boxes reach here; they redo the search from the selection
					// start, so the current match is kept and marked again under the new options.
					search(true, true);
				}
			}
		};
		nextButton.addActionListener(listener);
		previousButton.addActionListener(listener);
		highlightAllBox.addActionListener(listener);
		matchCaseBox.addActionListener(listener);

		// These bindings are in the field's focused input map, so Enter steps through matches only
		// while the search field has the focus.
		field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "TextSearchBar.next");
		field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
				"TextSearchBar.previous");
		field.getActionMap().put("TextSearchBar.next", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				search(true, false);
			}
		});
		field.getActionMap().put("TextSearchBar.previous", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				search(false, false);
			}
		});

		// Marks of an old text are dropped when the text is replaced.
		final DocumentListener textListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
			}

			public void removeUpdate(DocumentEvent e) {
				clearHighlights();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		};
		textComponent.getDocument().addDocumentListener(textListener);
		// When the component gets a new document, the removal listener moves from the old document
		// to the new one, and the marks placed on the old text are removed.
		textComponent.addPropertyChangeListener("document", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getOldValue() instanceof Document)
					((Document) evt.getOldValue()).removeDocumentListener(textListener);
				if (evt.getNewValue() instanceof Document)
					((Document) evt.getNewValue()).addDocumentListener(textListener);
				clearHighlights();
			}
		});

		int menuMask;
		try {
			// The platform's menu shortcut key; if the toolkit throws, Ctrl is used instead.
			menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		} catch (RuntimeException e) {
			menuMask = InputEvent.CTRL_MASK;
		}
		textComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask),
				"TextSearchBar.focus");
		textComponent.getActionMap().put("TextSearchBar.focus", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The shortcut does nothing while the bar is off screen, so a hidden bar never
				// takes the focus.
				if (isShowing()) {
					field.requestFocusInWindow();
					field.selectAll();
				}
			}
		});
	}

	/** @return the component this bar searches. */
	public JTextComponent getTextComponent() {
		return textComponent;
	}

	/**
	 * Finds the phrase of the search field and selects the match.
	 *
	 * @param forward whether to look after (or else before) the current selection.
	 * @param fromSelectionStart whether a match at the current selection counts, as when the
	 * phrase grows while it is typed.
	 * @return whether the phrase was found.
	 */
	protected boolean search(boolean forward, boolean fromSelectionStart) {
		// Old marks go first, so even an empty or unmatched phrase leaves no stale marks behind.
		clearHighlights();
		String phrase = field.getText();
		if (phrase.length() == 0) {
			statusLabel.setText("");
			field.setBackground(UIManager.getColor("TextField.background"));
			return false;
		}
		String text;
		try {
			text = textComponent.getDocument().getText(0, textComponent.getDocument().getLength());
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
		boolean matchCase = matchCaseBox.isSelected();
		// Without Match Case both the text and the phrase are lower-cased, so "Find" matches
		// "FIND".
		String haystack = matchCase ? text : text.toLowerCase();
		String needle = matchCase ? phrase : phrase.toLowerCase();

		int selStart = textComponent.getSelectionStart();
		int selEnd = textComponent.getSelectionEnd();
		int index;
		boolean wrapped = false;
		if (forward) {
			// Next starts at the selection end so the selected match is stepped over: in "abcabc"
			// with 0..3 selected, "abc" is found at 3. When nothing lies ahead, the search
			// restarts at 0 and counts as wrapped.
			int from = fromSelectionStart ? selStart : selEnd;
			index = haystack.indexOf(needle, from);
			if (index < 0) {
				index = haystack.indexOf(needle);
				wrapped = index >= 0;
			}
		} else {
			// Previous looks for a match starting before the selection start: with 3..6 selected
			// in "abcabc", lastIndexOf from 2 gives 0. At selection start 0 there is nothing
			// before, so it goes straight to the last match in the text, which counts as wrapped.
			index = selStart > 0 ? haystack.lastIndexOf(needle, selStart - 1) : -1;
			if (index < 0) {
				index = haystack.lastIndexOf(needle);
				wrapped = index >= 0;
			}
		}

		// When nothing is found, the field gets the not-found background and the selection is left
		// as it was.
		if (index < 0) {
			statusLabel.setText(Strings.getDefaultStrings().get("TextSearchBar.notFound"));
			field.setBackground(new Color(0xff6666));
			return false;
		}
		field.setBackground(UIManager.getColor("TextField.background"));
		if (wrapped) {
			statusLabel.setText(Strings.getDefaultStrings().get(
					forward ? "TextSearchBar.wrappedToTop" : "TextSearchBar.wrappedToBottom"));
		} else {
			statusLabel.setText("");
		}

		Highlighter highlighter = textComponent.getHighlighter();
		try {
			// With no highlighter the match is still selected and scrolled to, only without marks.
			if (highlighter != null) {
				if (highlightAllBox.isSelected()) {
					int i = haystack.indexOf(needle);
					// Steps by the phrase length, so overlapping matches are not all marked: "aa"
					// in "aaaa" marks 0 and 2. The current match is skipped here and painted last
					// with its own painter.
					while (i >= 0) {
						if (i != index)
							highlights.add(highlighter.addHighlight(i, i + needle.length(), ALL_PAINTER));
						i = haystack.indexOf(needle, i + needle.length());
					}
				}
				highlights.add(highlighter.addHighlight(index, index + needle.length(), CURRENT_PAINTER));
			}
			textComponent.select(index, index + needle.length());
			// modelToView can return null, for example before the component is laid out; the view
			// is then not scrolled.
			Rectangle r = textComponent.modelToView(index);
			if (r != null)
				textComponent.scrollRectToVisible(r);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	private void clearHighlights() {
		Highlighter highlighter = textComponent.getHighlighter();
		if (highlighter != null) {
			for (Object tag : highlights) {
				highlighter.removeHighlight(tag);
			}
		}
		// The list is emptied even without a highlighter, so tags never pile up.
		highlights.clear();
	}
}
