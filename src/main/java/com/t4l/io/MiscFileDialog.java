/*
 * Builds a fresh JFileChooser for each request through createChooser. createChooser starts at the
 * given file's folder, else at the folder remembered under the dialog's title. Each dialog method
 * then sets the selection mode, a filter or a suggested name, shows the chooser modally, and on
 * approval passes the result through chosen or remember. That makes the chosen file's parent
 * folder the new default for that title. The remembered folders live in one static map that all
 * dialogs and threads share. The class also looks for bundled content folders and warns when some
 * are missing.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Modal dialogs that ask the user for a file or folder to open or save.
 * <p>
 * Each dialog remembers, by its title, the folder the user last chose in it, and starts there
 * the next time unless it is given a starting file. A title may also be given as the key of its
 * text in {@link Strings} (for example "SaveMovieAs" for the title <code>Strings.Get("SaveMovieAs")</code>).
 */
public class MiscFileDialog {

	/**
	 * Keys are the texts from titleText, not the raw titles, so a Strings key and its text share
	 * one entry; every access is synchronized on the map.
	 */
	private static final Map<String, File> defaultDirectories = new HashMap<String, File>();

	/** A title's text: shown as the title, and the key the folders of a dialog are remembered under. */
	private static String titleText(String title) {
		// A null title maps to "", so all untitled dialogs share one remembered folder; a title
		// that Strings.Get returns null for is used as is.
		if (title == null)
			return "";
		String text = Strings.Get(title);
		return text == null ? title : text;
	}

	/** @return the folder the dialog with this title starts in, or null if none is known. */
	public static File getDefaultDirectory(String title) {
		synchronized (defaultDirectories) {
			return defaultDirectories.get(titleText(title));
		}
	}

	/** Sets the folder the dialog with this title starts in. */
	public static void setDefaultDirectory(String title, File dir) {
		synchronized (defaultDirectories) {
			// A null folder removes the title's entry rather than storing null.
			if (dir == null)
				defaultDirectories.remove(titleText(title));
			else
				defaultDirectories.put(titleText(title), dir);
		}
	}

	/**
	 * Asks for a file to open.
	 *
	 * @param initial the file or folder to start at, or null for the folder last used with this title.
	 * @param parent the component the dialog belongs to; may be null.
	 * @param filter the files to offer; null for all.
	 * @return the chosen file, or null if the user cancelled.
	 */
	public static File openFileDialog(File initial, Component parent, FileFilter filter, String title) {
		JFileChooser fc = createChooser(initial, title);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (filter != null)
			fc.setFileFilter(filter);
		// Any answer other than approval (cancel, error, or closing the window) gives null, and no
		// folder is remembered.
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chosen(fc, title);
	}

	/**
	 * Asks for an existing folder.
	 *
	 * @return the chosen folder, or null if the user cancelled.
	 */
	public static File openFolderDialog(File initial, Component parent, String title) {
		JFileChooser fc = createChooser(initial, title);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chosen(fc, title);
	}

	/**
	 * Asks where to save a file, and asks before an existing file is replaced.
	 *
	 * @see #saveFileDialog(File, Component, String, String, String, boolean)
	 */
	public static File saveFileDialog(File initial, Component parent, String title, String name, String suffix) {
		return saveFileDialog(initial, parent, title, name, suffix, true);
	}

	/**
	 * Asks where to save a file.
	 *
	 * @param initial the folder (or a file in the folder) to start at, or null for the folder last
	 *        used with this title.
	 * @param name the name to suggest, with or without the suffix.
	 * @param suffix the suffix the file must have (added when the user leaves it out), or null for any.
	 * @param confirmReplace whether to ask the user before an existing file is chosen.
	 * @return the chosen file, or null if the user cancelled.
	 */
	public static File saveFileDialog(File initial, Component parent, String title, String name, String suffix,
			boolean confirmReplace) {
		JFileChooser fc = createChooser(initial, title);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// A null or empty suffix means no filter and no added suffix.
		String ext = (suffix == null || suffix.length() == 0) ? null : SuffixFileFilter.normalize(suffix);
		if (ext != null)
			fc.setFileFilter(new SuffixFileFilter(ext));
		// The suggested name is placed in the chooser's starting folder, with the suffix added
		// when it is missing: name "movie" with ext "mov" suggests "movie.mov".
		if (name != null)
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), withSuffix(name, ext)));
		// Loops so that declining to replace shows the dialog again instead of cancelling the
		// save.
		while (true) {
			if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
				return null;
			File f = fc.getSelectedFile();
			if (f == null)
				return null;
			// A typed name may lack the suffix, so it is added before the existence check;
			// otherwise "clip" would be checked while "clip.mov" is returned.
			f = new File(f.getParentFile(), withSuffix(f.getName(), ext));
			if (confirmReplace && f.exists()) {
				int answer = JOptionPane.showConfirmDialog(parent, Strings.Get("MiscFileDialog.ReplaceMessage", f.getName()),
						titleText(title), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer != JOptionPane.YES_OPTION) {
					// Keeps the corrected name selected for the next showing.
					fc.setSelectedFile(f);
					continue;
				}
			}
			// Only an accepted file updates the remembered folder.
			remember(title, f);
			return f;
		}
	}

	/**
	 * Asks where to save a folder: the user picks the folder's place and name (which need not
	 * exist yet).
	 *
	 * @param name the folder name to suggest.
	 * @return the chosen folder, or null if the user cancelled.
	 */
	public static File saveFolderDialog(File initial, Component parent, String title, String name) {
		JFileChooser fc = createChooser(initial, title);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The suggested name is placed in the current folder. The returned folder need not exist,
		// so callers may have to create it.
		if (name != null)
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), name));
		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chosen(fc, title);
	}

	/**
	 * A content folder that came with the application: in the application's folder, else in the
	 * folder the program runs from; or null where neither holds it.
	 */
	public static File findApplicationFolder(String name) {
		// The application folder is tried first, so a copy there wins over one in user.dir; a null
		// application folder is skipped.
		File[] places = new File[] { FileManager.getApplicationFolder(), new File(System.getProperty("user.dir")) };
		for (int j = 0; j < places.length; j++) {
			if (places[j] != null && new File(places[j], name).isDirectory())
				return new File(places[j], name);
		}
		return null;
	}

	/**
	 * Warns the user (without waiting for an answer) when content folders that came with the
	 * application are missing. A folder counts as present if it is found in the application's
	 * folder ({@link FileManager#getApplicationFolder()}) or in the folder the program runs from.
	 * In a headless environment the warning is only printed.
	 *
	 * @param appName the application's name, shown in the warning.
	 * @param folderNames the names of the folders to look for.
	 */
	public static void showMissingFilesDialog(String appName, String[] folderNames) {
		List<String> missing = new ArrayList<String>();
		for (int i = 0; i < folderNames.length; i++) {
			if (findApplicationFolder(folderNames[i]) == null)
				missing.add(folderNames[i]);
		}
		if (missing.isEmpty())
			return;
		// Quotes the names and joins them with commas: missing a and b give "a", "b", which the
		// message receives along with appName.
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < missing.size(); i++) {
			if (i > 0)
				list.append(", ");
			list.append('"').append(missing.get(i)).append('"');
		}
		final String message = Strings.Get("MiscFileDialog.MissingFilesMessage", appName, list.toString());
		final String title = Strings.Get("MiscFileDialog.MissingFilesTitle");
		// Printed first, so headless runs still report the missing folders.
		System.err.println("MiscFileDialog: " + message);
		if (GraphicsEnvironment.isHeadless())
			return;
		// Shown later on the event thread, so this method can be called from any thread and
		// returns at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	private static JFileChooser createChooser(File initial, String title) {
		JFileChooser fc = new JFileChooser();
		if (title != null)
			fc.setDialogTitle(titleText(title));
		File start = initial;
		if (start != null && !start.isDirectory())
			start = start.getAbsoluteFile().getParentFile();
		// When that folder does not exist either, the title's remembered folder is tried; if
		// neither is a folder, the chooser keeps its own default.
		if (start == null || !start.isDirectory())
			start = getDefaultDirectory(title);
		if (start != null && start.isDirectory())
			fc.setCurrentDirectory(start);
		return fc;
	}

	private static File chosen(JFileChooser fc, String title) {
		File f = fc.getSelectedFile();
		if (f != null)
			remember(title, f);
		return f;
	}

	private static void remember(String title, File chosen) {
		// Remembers the choice's parent, so after a folder dialog the next one opens beside the
		// chosen folder, not inside it.
		File dir = chosen.getAbsoluteFile().getParentFile();
		if (dir != null)
			setDefaultDirectory(title, dir);
	}

	private static String withSuffix(String name, String ext) {
		// Compares without regard to case: "A.MOV" with ext "mov" stays as it is, while "a.txt"
		// with ext "mov" becomes "a.txt.mov".
		if (ext == null || MiscIO.getSuffix(name).equalsIgnoreCase(ext))
			return name;
		return name + "." + ext;
	}
}
