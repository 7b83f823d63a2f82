/*
 * Turns stored path texts back into locations and finds the K12Share account to use for them. A
 * path with the K12Share prefix needs the account saved in the settings; any other path is a local
 * file. Signing in uses a dialog on the event dispatch thread that repeats until the server
 * accepts the credentials or the user cancels. Only then are the credentials saved and the
 * sidebar's save listeners told.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Makes locations from their paths, and the K12Share account from the settings or by signing in.
 */
public class IOLocationFactory {

	/**
	 * @param path a path of {@link IOLocation#getPath()}: a file path, a "file:" URI, or a K12Share
	 *        project with its prefix.
	 */
	public static IOLocation createIOLocation(String path) throws IOException {
		// The stored account is used without signing in, so reading a path needs no network.
		if (path.startsWith(K12ShareProjectLocation.PREFIX)) {
			K12ShareSidebarLocation account = getK12ShareSidebarLocation(false, null);
			if (account == null)
				throw new CredentialsException(Strings.Get("K12Share.signInNeeded"));
			return K12ShareProjectLocation.fromPath(account, path);
		}
		// A "file:" text is read as a URI; URI.create and the File constructor throw
		// IllegalArgumentException for text that is not a valid absolute file URI. Everything else
		// is taken as a plain file path.
		return new FileLocation(path.startsWith("file:") ? new File(URI.create(path)) : new File(path));
	}

	/**
	 * @param verify whether to sign in to check the account.
	 * @return the account last signed in with, or null if there is none (or, when verifying, it
	 *         was refused or the server can't be reached).
	 */
	public static K12ShareSidebarLocation getK12ShareSidebarLocation(boolean verify, Cancellable cancellable) {
		String user = K12SharePreference.getUser();
		if (user == null)
			return null;
		K12ShareSidebarLocation loc = new K12ShareSidebarLocation(user, K12SharePreference.getPassword());
		try {
			// Without verify no request is made, and an account is returned as soon as a user name
			// is stored; with it, any IOException from signing in gives null.
			if (verify)
				loc.signIn();
			return loc;
		} catch (IOException e) {
			return null;
		}
	}

	/** @return the account last signed in with, else the one the user signs in with now, or null if the user cancels. */
	public static K12ShareSidebarLocation authenticateIfNecessary(final Component parent) {
		K12ShareSidebarLocation loc = getK12ShareSidebarLocation(false, null);
		if (loc != null)
			return loc;
		// The dialog must be shown on the event dispatch thread, and this call waits there for its
		// result.
		return MiscAWT.invokeAndWait(new MiscAWT.Invocation<K12ShareSidebarLocation>() {
			public K12ShareSidebarLocation invoke() {
				return doK12ShareAuthentication(parent, null);
			}
		});
	}

	/**
	 * Asks the user for a K12Share account until the server accepts one, remembers it and tells
	 * the sidebar's save listeners. Call it on the event dispatch thread.
	 *
	 * @param loc the location to give the account to, or null for a new one.
	 * @return the signed-in location, or null if the user cancelled.
	 */
	public static K12ShareSidebarLocation doK12ShareAuthentication(Component parent, K12ShareSidebarLocation loc) {
		JTextField userField = new JTextField(K12SharePreference.getUser(), 20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel(Strings.Get("K12Share.user")));
		panel.add(userField);
		panel.add(new JLabel(Strings.Get("K12Share.password")));
		panel.add(passwordField);
		String title = Strings.Get("WebBlenderProjectMenu.k12Authenticate");
		// Each OK tries the current field values; Cancel or closing the dialog ends the loop with
		// null. After an error the same panel is shown again with its text kept.
		while (JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			// With no location given, each attempt starts from a new account.
			K12ShareSidebarLocation account = loc == null ? new K12ShareSidebarLocation() : loc;
			String password = new String(passwordField.getPassword());
			account.setCredentials(userField.getText().trim(), password);
			try {
				account.signIn();
				// The credentials are saved only after the server has accepted them.
				K12SharePreference.setAccount(account.getUser(), password);
				NovelSidebar.fireSaveListeners(account);
				return account;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			}
		}
		return null;
	}
}
