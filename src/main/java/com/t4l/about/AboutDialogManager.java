/*
 * Builds an "About" menu item whose click lays out and shows an about dialog. The dialog is a
 * one-column grid: one label per line of the localized text with the first line in bold, then an
 * optional flat link-styled button that opens a web page. It closes through a footer with a single
 * OK button. Every click builds a fresh dialog from the captured arguments, so a change of locale
 * shows up the next time it is opened.
 */
package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Makes the "About" item of an application's menu and the dialog it opens.
 */
public class AboutDialogManager {

	/**
	 * Creates a menu item that opens an about dialog.
	 *
	 * @param owner the window the dialog belongs to.
	 * @param icon a picture shown at the left of the dialog, or null.
	 * @param url the address of a web page the dialog links to, or null.
	 * @param menuItemText the text of the menu item.
	 * @param dialogTitle the title of the dialog.
	 * @param text the text of the dialog; it may hold several lines.
	 * @return the menu item.
	 */
	public static JMenuItem createAboutMenuItem(final Frame owner, final Icon icon, final String url, String menuItemText,
			final String dialogTitle, final LocalizedString text) {
		JMenuItem item = new JMenuItem(menuItemText);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The arguments are captured as finals by the listener, so every click shows a new
				// dialog with the same icon, link, title and text.
				showAboutDialog(owner, icon, url, dialogTitle, text);
			}
		});
		return item;
	}

	/**
	 * Shows an about dialog and waits until it is closed.
	 *
	 * @see #createAboutMenuItem(Frame, Icon, String, String, String, LocalizedString)
	 */
	public static void showAboutDialog(Frame owner, Icon icon, final String url, String dialogTitle, LocalizedString text) {
		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(new EmptyBorder(6, 6, 6, 6));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(2, 2, 2, 2);
		// A null text becomes an empty string, which splits into one empty line, so the dialog
		// always has at least one label. For example, "Editor 2\nAll rights reserved" gives two
		// rows, the first in bold.
		String[] lines = (text == null ? "" : text.getLocalizedText()).split("\n");
		for (int i = 0; i < lines.length; i++) {
			JLabel label = new JLabel(lines[i]);
			if (i == 0)
				label.setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
			content.add(label, c);
			// Each line goes on its own grid row; the same constraints object is reused, so only
			// the row index changes.
			c.gridy++;
		}
		if (url != null) {
			// The button shows the raw URL as its text and opens it when pressed; with no border,
			// no fill and blue text it looks like a link.
			JButton link = new JButton(url);
			link.setBorderPainted(false);
			link.setContentAreaFilled(false);
			link.setForeground(Color.blue);
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			link.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					OSTricks.openURL(url);
				}
			});
			// NONE keeps the link at its preferred width instead of stretching across the row, so
			// only the text itself is clickable.
			c.fill = GridBagConstraints.NONE;
			content.add(link, c);
		}
		// Escape triggers the default button, so pressing it closes the dialog the same way as OK.
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT);
		QDialog.showDialog(owner, dialogTitle, icon, content, footer, true, null, null);
	}
}
