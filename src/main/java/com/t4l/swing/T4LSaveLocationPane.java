/*
 * Chooser for where to save, whose controls come from a NovelSavePaneUI built around this pane.
 * The pane holds the file name, extension and folder flag for it. showDialog parks the pane in a
 * modal dialog until finish stores a location and disposes the dialog. Because setVisible blocks,
 * the result written by finish is read only after the dialog closes; closing without finish leaves
 * it null.
 */
package com.t4l.swing;

import com.t4l.io.location.IOLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.K12SharePreference;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A pane that asks where to save: on this computer or, if it shows online places, on K12Share
 * or an FTP server. Its look is a {@link NovelSavePaneUI}. The client property
 * "sidebarPreferenceKey" names the preference that remembers the place last used, and
 * "defaultDirectory" (a File) the folder to start in.
 */
public class T4LSaveLocationPane extends JPanel {
	private static final long serialVersionUID = 1L;
	/** The window this pane saves for. */
	protected final Frame frame;
	private final String extension;
	private String saveName = "";
	private boolean directory;
	/**
	 * Holds only the request; getShowsK12Share also checks the preferences.
	 */
	private boolean showsK12Share;
	private JDialog dialog;
	private IOLocation result;

	/** @param extension the suffix of the file to save (without a dot), or "" for none. */
	public T4LSaveLocationPane(Frame frame, String extension) {
		this.frame = frame;
		this.extension = extension;
		setUI(new NovelSavePaneUI(this));
	}

	public String getExtension() {
		return extension;
	}

	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String name) {
		saveName = name;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** @param b whether a folder is saved (named without the extension). */
	public void setDirectory(boolean b) {
		directory = b;
	}

	/** Whether to show the online places (K12Share, FTP). */
	public void setShowsK12Share(boolean b) {
		showsK12Share = b;
		((NovelSavePaneUI) getUI()).getSidebar().setShowsOnline(b);
	}

	/** @return whether online places are shown: asked for, and one of them is enabled. */
	public boolean getShowsK12Share() {
		return showsK12Share && (K12SharePreference.isEnabled() || FTPPreference.isEnabled());
	}

	/** Shows the pane in a dialog, remembering the place used under the "sidebarPreferenceKey" client property. */
	public IOLocation showDialog(Frame owner, String title) {
		return showDialog((String) getClientProperty("sidebarPreferenceKey"), owner, title);
	}

	/**
	 * Shows the pane in a modal dialog.
	 *
	 * @param prefKey the preference key the place used is remembered under, or null.
	 * @return the chosen location, or null if the user cancelled.
	 */
	public IOLocation showDialog(String prefKey, Frame owner, String title) {
		// Cleared first, so a dialog closed without finish returns null rather than an earlier
		// choice.
		result = null;
		dialog = new JDialog(owner, title, true);
		// Adding the pane to a new dialog takes it out of any earlier container. Removing it after
		// the modal setVisible returns lets the pane be shown again.
		dialog.getContentPane().add(this);
		((NovelSavePaneUI) getUI()).prepare(prefKey, title);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.getContentPane().remove(this);
		return result;
	}

	/** Closes the dialog, which then returns <code>loc</code>. */
	public void finish(IOLocation loc) {
		result = loc;
		// dispose ends the modal setVisible in showDialog, which then returns the result stored
		// just before.
		dialog.dispose();
	}
}
