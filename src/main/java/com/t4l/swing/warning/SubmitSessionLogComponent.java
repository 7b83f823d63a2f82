/*
 * A button that saves a problem report to a text file the user chooses. A click runs submit, which
 * may first ask for comments and then asks for a destination; cancelling either dialog ends
 * without writing anything. The file holds a header with the subject, description, date and
 * comments, followed by the full text of the current session log when one exists.
 */
package com.t4l.swing.warning;

import com.t4l.error.ErrorDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.util.Strings;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A button that lets the user hand a problem report to technical support: it saves a text file
 * holding the report's subject and description, the user's comments and this session's log.
 */
public class SubmitSessionLogComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private final String subject, description, defaultComments;
	private final boolean askForComments;

	/**
	 * @param subject the subject of the report (also the suggested file name).
	 * @param description what the report is about.
	 * @param askForComments whether the user is asked to describe what happened.
	 * @param defaultComments the comments the user starts with, or null.
	 */
	public SubmitSessionLogComponent(String subject, String description, boolean askForComments,
			String defaultComments) {
		// With a left-aligned FlowLayout and zero gaps, the panel is exactly the size of its one
		// button.
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.subject = subject;
		this.description = description;
		this.askForComments = askForComments;
		this.defaultComments = defaultComments;
		// Not opaque, so the container's background shows around the button.
		setOpaque(false);
		LocalizedButton button = new LocalizedButton("SubmitSessionLogComponent.button");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				submit();
			}
		});
		add(button);
	}

	private void submit() {
		// A null default is treated as no comments at all.
		String comments = defaultComments == null ? "" : defaultComments;
		if (askForComments) {
			// The input dialog starts with the default comments and uses the subject as its title;
			// it returns null when the user cancels.
			comments = (String) JOptionPane.showInputDialog(this, Strings.Get("SubmitSessionLogComponent.comments"),
					subject, JOptionPane.QUESTION_MESSAGE, null, null, comments);
			if (comments == null)
				return;
		}
		// A null result means no file was chosen, so nothing is written; the subject is also
		// passed with the "txt" extension.
		File dest = MiscFileDialog.saveFileDialog(null, this, Strings.Get("SubmitSessionLogComponent.dialogTitle"),
				subject, "txt");
		if (dest == null)
			return;
		try {
			// A null log file leaves the report with only its header lines.
			File log = SessionManager.getFile();
			// The header lines are separated by "\n" and followed by a blank line before the log
			// text; the date uses Date's default string form.
			MiscIO.write(dest, "Subject: " + subject + "\nDescription: " + description + "\nDate: " + new Date()
					+ "\nComments: " + comments + "\n\n" + (log == null ? "" : MiscIO.read(log)));
		} catch (IOException e) {
			// A failure to read the log or to write the report is shown in an error dialog and not
			// rethrown.
			ErrorDialog.show(e, false, true);
		}
	}
}
