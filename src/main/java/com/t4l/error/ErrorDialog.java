/*
 * Every public show overload funnels into the private show. It settles the message text, prints to
 * System.err when there is no display, and otherwise builds a wrapping message area, optionally
 * above a scrolled stack trace, and shows it with JOptionPane on the event dispatch thread.
 */
package com.t4l.error;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

/**
 * Tells the user about an error in a modal dialog over the foremost window, optionally with the
 * technical details (the stack trace). Without a display the report goes to
 * <code>System.err</code> instead. Any thread may call these methods.
 */
public class ErrorDialog {

	private ErrorDialog() {
	}

	/**
	 * Shows a message; the call returns at once.
	 */
	public static void show(String message) {
		show(null, message, false, false);
	}

	/**
	 * Shows a message about a throwable; the call returns at once.
	 *
	 * @param includeDetails whether the dialog also shows the stack trace.
	 */
	public static void show(Throwable t, String message, boolean includeDetails) {
		show(t, message, false, includeDetails);
	}

	/**
	 * Shows the message of a throwable.
	 *
	 * @param wait whether the call waits until the user closed the dialog.
	 * @param includeDetails whether the dialog also shows the stack trace.
	 */
	public static void show(Throwable t, boolean wait, boolean includeDetails) {
		show(t, null, wait, includeDetails);
	}

	private static void show(final Throwable t, String message, boolean wait, final boolean includeDetails) {
		// A given message wins; otherwise the throwable's localized message is used, and when that
		// is null or empty, or there is no throwable, the generic text from Strings.
		if (message == null) {
			message = (t == null) ? null : t.getLocalizedMessage();
			if (message == null || message.length() == 0) {
				message = Strings.Get("ErrorDialog.UnexpectedError");
			}
		}
		final String text = message;
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(text);
			if (t != null && includeDetails) {
				// The details go through ErrorManager, so they carry its time and thread prefix.
				ErrorManager.println(t);
			}
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				JPanel panel = new JPanel(new BorderLayout(0, 8));
				// A read-only, transparent text area in the label font acts as a label that wraps
				// at word breaks at about 40 columns.
				JTextArea messageArea = new JTextArea(text);
				messageArea.setEditable(false);
				messageArea.setOpaque(false);
				messageArea.setLineWrap(true);
				messageArea.setWrapStyleWord(true);
				messageArea.setFont(UIManager.getFont("Label.font"));
				messageArea.setColumns(40);
				// Gives the area a width before layout, since a wrapping text area derives its
				// preferred height from its width.
				messageArea.setSize(messageArea.getPreferredSize());
				panel.add(messageArea, BorderLayout.NORTH);
				if (t != null && includeDetails) {
					JTextArea details = new JTextArea(ErrorManager.getStackTrace(t));
					details.setEditable(false);
					// Caret at 0, so the trace opens scrolled to its top.
					details.setCaretPosition(0);
					JScrollPane scrollPane = new JScrollPane(details);
					scrollPane.setPreferredSize(new Dimension(450, 160));
					panel.add(scrollPane, BorderLayout.CENTER);
				}
				Window owner = WindowManager.getForemostWindow();
				JOptionPane.showMessageDialog(owner, panel, Strings.Get("ErrorDialog.Title"), JOptionPane.ERROR_MESSAGE);
			}
		};
		if (!wait) {
			SwingUtilities.invokeLater(r);
		} else if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and the flag is restored for the caller; the dialog
				// stays queued and may still appear.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Other failures, such as an exception thrown while the dialog is built, are
				// logged.
				ErrorManager.println(e);
			}
		}
	}
}
