/*
 * A modal form for host, port, user, password, folder and file name, filled in from the last
 * server saved in FTPPreference. OK builds an FTPCommons and lists its folder. Only if that works
 * is the server saved to the preferences, kept as the result, and the dialog closed; any error is
 * shown and the dialog stays open. Cancel closes it with a null result. Callers set the directory
 * flag and save name before showing the dialog and read getResult and getSaveName after it
 * returns.
 */
package com.t4l.io.remote.ftp;

import com.t4l.prefs.general.FTPPreference;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the FTP server and folder to publish to (and the file name, unless a folder is
 * published). OK connects to check them and remembers them in {@link FTPPreference}.
 */
public class FTPFileDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JTextField hostField = new JTextField(20);
	/**
	 * These defaults, the usual FTP port and an anonymous login, remain only when no server was
	 * saved before.
	 */
	private final JTextField portField = new JTextField("21");
	private final JTextField userField = new JTextField("anonymous");
	private final JPasswordField passwordField = new JPasswordField();
	private final JTextField folderField = new JTextField("/");
	private final JTextField nameField = new JTextField();
	private final JLabel nameLabel = new JLabel(Strings.Get("FTPFileDialog.name"));
	private boolean directory;
	private FTPCommons result;

	public FTPFileDialog(Frame owner) {
		super(owner, Strings.Get("FTPFileDialog.title"), true);
		FTPCommons last = FTPPreference.getServer();
		if (last != null) {
			hostField.setText(last.getHost());
			portField.setText(Integer.toString(last.getPort()));
			userField.setText(last.getUser());
			passwordField.setText(last.getPassword());
			folderField.setText(last.getFolder());
		}
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// keys and texts are parallel arrays: entry i labels text field i, filling the two-column
		// grid row by row.
		String[] keys = { "FTPFileDialog.host", "FTPFileDialog.port", "FTPFileDialog.user", "FTPFileDialog.password", "FTPFileDialog.folder" };
		JTextField[] texts = { hostField, portField, userField, passwordField, folderField };
		for (int i = 0; i < keys.length; i++) {
			fields.add(new JLabel(Strings.Get(keys[i])));
			fields.add(texts[i]);
		}
		fields.add(nameLabel);
		fields.add(nameField);
		final JButton ok = new JButton(Strings.Get("OK"));
		JButton cancel = new JButton(Strings.Get("Cancel"));
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel disposes without setting result, so getResult stays null. A failed OK
				// returns early and keeps the dialog open.
				if (e.getSource() == ok && !connect())
					return;
				dispose();
			}
		};
		ok.addActionListener(listener);
		cancel.addActionListener(listener);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in any field presses OK.
		getRootPane().setDefaultButton(ok);
	}

	/** Checks the server and folder by listing it; a problem is shown. */
	private boolean connect() {
		try {
			// The text fields are trimmed but the password is used exactly as typed. A port that
			// is not a number throws NumberFormatException before any connection is tried.
			FTPCommons server = new FTPCommons(hostField.getText().trim(), Integer.parseInt(portField.getText().trim()), userField.getText().trim(),
					new String(passwordField.getPassword()), folderField.getText().trim());
			// Listing checks the host, the login and the folder in one step.
			server.list();
			// Saved before result is set, so a failure before this line leaves both the preference
			// and the result unchanged.
			FTPPreference.setServer(server);
			result = server;
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, Strings.Get("FTPFileDialog.badPort"), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** @param b whether a folder is published (so no file name is asked for). */
	public void setDirectory(boolean b) {
		directory = b;
		// Hides the name row, but getSaveName still returns whatever text the field holds.
		nameLabel.setVisible(!b);
		nameField.setVisible(!b);
	}

	public String getSaveName() {
		return nameField.getText().trim();
	}

	public void setSaveName(String name) {
		nameField.setText(name);
	}

	/** @return the folder chosen, or null if the dialog was cancelled. */
	public FTPCommons getResult() {
		return result;
	}
}
