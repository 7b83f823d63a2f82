/*
 * Settings panel that runs a load, edit and save cycle inside a modal dialog. showDialog builds an
 * optional revert button that calls load again and shows the panel through QDialog with OK and
 * Cancel. Only after OK does it ask isDirty and then save.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel of settings that are loaded into its controls, and saved from them when the user
 * confirms a dialog showing the panel.
 */
public abstract class SaveablePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Puts the current settings into the controls. */
	public abstract void load();

	/** Whether the controls differ from the settings. */
	public abstract boolean isDirty();

	/**
	 * Stores the controls' values as the settings.
	 *
	 * @return whether they were stored.
	 */
	public abstract boolean save();

	/** The text of a button that loads the settings again, or null for no such button. */
	protected abstract String getRevertText();

	/**
	 * Shows this panel in a modal dialog; OK saves it if it is dirty.
	 *
	 * @return whether the settings were saved.
	 */
	public boolean showDialog(Component owner, String title) {
		String revertText = getRevertText();
		JComponent[] left = null;
		if (revertText != null) {
			JButton revert = new JButton(revertText);
			revert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					load();
				}
			});
			left = new JComponent[] { revert };
		}
		// QDialog is given a window: an owner that is itself a window is used as is, otherwise its
		// enclosing window, which is null when it has none.
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		int option = QDialog.showDialog(w, title, QDialog.PLAIN_MESSAGE, this, left, DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.OK_OPTION, owner, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		// The short-circuit order matters: save runs only for OK with changed controls. An
		// unchanged OK returns false without writing anything, and Cancel or Escape, which the
		// footer maps to cancel, never saves.
		return option == DialogFooter.OK_OPTION && isDirty() && save();
	}
}
