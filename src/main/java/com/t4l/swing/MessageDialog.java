/*
 * Shows short modal error and warning messages by handing each to QDialog.showDialog with a
 * localized title, the look and feel's icon for its type, and standard OK or OK/Cancel buttons.
 * The text goes in as the plain message, so it is wrapped at QDialog's wrap width. The owner
 * component is first resolved to its window.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Short modal messages: errors and warnings that the user confirms.
 */
public class MessageDialog {

	/** The look and feel's icon for information messages. */
	public static final Icon INFORMATION_ICON = QDialog.getIcon(QDialog.INFORMATION_MESSAGE);

	private MessageDialog() {
	}

	/**
	 * Shows an error message with an OK button and waits until it is closed.
	 *
	 * @param owner a component of the window the message belongs to, or <code>null</code>.
	 * @param message the text of the message.
	 */
	public static void showErrorDialog(Component owner, String message) {
		QDialog.showDialog(getWindow(owner), Strings.getDefaultStrings().get("MessageDialog.errorTitle"),
				QDialog.ERROR_MESSAGE, null, message, null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION,
				null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT);
	}

	/**
	 * Shows a warning and waits until it is closed.
	 *
	 * @param owner a component of the window the warning belongs to, or <code>null</code>.
	 * @param message the text of the warning.
	 * @param offerCancel whether the warning has a Cancel button beside its OK button.
	 * @return <code>true</code> if the user pressed OK.
	 */
	public static boolean showWarningDialog(Component owner, String message, boolean offerCancel) {
		int options = offerCancel ? DialogFooter.OK_CANCEL_OPTION : DialogFooter.OK_OPTION;
		// With Cancel offered, Escape presses Cancel; with OK alone, Escape presses the default OK
		// button.
		DialogFooter.EscapeKeyBehavior escape = offerCancel ? DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL
				: DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT;
		int option = QDialog.showDialog(getWindow(owner),
				Strings.getDefaultStrings().get("MessageDialog.warningTitle"), QDialog.WARNING_MESSAGE, null,
				message, null, null, options, DialogFooter.OK_OPTION, null, null, escape);
		// Closing the window without a button gives CANCEL_OPTION from QDialog.showDialog, so it
		// counts as false here, just as Cancel does.
		return option == DialogFooter.OK_OPTION;
	}

	/**
	 * A Window is used as is and null stays null; any other component gives its window ancestor,
	 * which is null when the component is not inside a window.
	 */
	private static Window getWindow(Component c) {
		if (c == null || c instanceof Window)
			return (Window) c;
		return SwingUtilities.getWindowAncestor(c);
	}
}
