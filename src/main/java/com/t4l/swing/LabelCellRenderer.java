/*
 * Reuses one opaque label for every row of a JList. Each call resets the text, icon, tooltip,
 * colours, font and border, so nothing carries over from the row painted before. A value that is a
 * label lends its text, icon and tooltip, while the list supplies the colours, font and enabled
 * state.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A list cell renderer that is a <code>JLabel</code>. A value that is itself a
 * <code>JLabel</code> is shown with that label's text, icon and tooltip; any other value is
 * shown as its <code>toString()</code>. Subclasses usually pass a computed text to
 * <code>super.getListCellRendererComponent(...)</code> and decorate the label it returns.
 */
public class LabelCellRenderer extends JLabel implements ListCellRenderer<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Padding used when the cell has no focus, and the fallback when the look defines no focus
	 * border.
	 */
	private static final Border NO_FOCUS_BORDER = BorderFactory.createEmptyBorder(1, 3, 1, 3);

	public LabelCellRenderer() {
		// Opaque so that the background set for each row is painted.
		setOpaque(true);
		setBorder(NO_FOCUS_BORDER);
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String text;
		// Reset to null on each call so that one label's icon or tooltip does not carry over to
		// the next row.
		Icon icon = null;
		String toolTip = null;
		if (value instanceof JLabel) {
			JLabel label = (JLabel) value;
			text = label.getText();
			icon = label.getIcon();
			toolTip = label.getToolTipText();
		} else {
			text = value == null ? "" : value.toString();
		}
		// An empty text would give the row no height.
		setText(text == null || text.length() == 0 ? " " : text);
		setIcon(icon);
		setToolTipText(toolTip);

		Color background, foreground;
		if (isSelected) {
			background = list.getSelectionBackground();
			foreground = list.getSelectionForeground();
		} else {
			background = list.getBackground();
			foreground = list.getForeground();
		}
		setBackground(background);
		setForeground(foreground);
		setEnabled(list.isEnabled());
		setFont(list.getFont());

		Border border = null;
		if (cellHasFocus)
			border = UIManager.getBorder(isSelected ? "List.focusSelectedCellHighlightBorder" : "List.focusCellHighlightBorder");
		setBorder(border != null ? border : NO_FOCUS_BORDER);
		return this;
	}
}
