/*
 * Stores string key/value preferences, either in a file that is written again on every change or
 * in a Properties object supplied by the caller. Reads go through lookup, which falls back
 * depth-first through the backups. Writes go through setString or setAll: these change the
 * Properties under this object's lock, save inside that lock, and tell listeners after the lock is
 * released. The static roaming instance exists only after initialize has run.
 */
package com.t4l.prefs;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

/**
 * A set of named preferences (key/value pairs) with typed getters and setters.
 * <p>
 * A manager either keeps its values in a file, saved each time a value changes so that a later
 * start reads them back (the static {@link #roaming} preferences of the running application, set
 * up by {@link #initialize(String, String)}), or in a <code>Properties</code> object it is given
 * (for example the settings of one document).
 * <p>
 * <b>Backups</b>: a key this manager does not hold is looked up in its backups, in the order they
 * were added ({@link #addBackup(PreferenceManager)}); {@link #saveToBackups()} copies this
 * manager's values into its backups.
 * <p>
 * <b>Families</b>: keys are grouped by their first part, so "VideoBlender.frameSize" belongs to
 * the family "VideoBlender" ({@link #getFamily(String)}).
 * <p>
 * Listeners added with {@link #addPropertyChangeListener(PropertyChangeListener)} hear of every
 * changed value; the event's property name is the key.
 */
public class PreferenceManager {

	/**
	 * The preferences of the running application, stored in the user's Tech4Learning folder;
	 * <code>null</code> until {@link #initialize(String, String)} is called.
	 */
	public static PreferenceManager roaming;

	/** The folder, inside the Tech4Learning folder, that holds preference files. */
	private static final String PREFERENCES_FOLDER = "Preferences";

	private final String name;
	private final Properties properties;
	/**
	 * Null for managers built on a caller's Properties; save then does nothing.
	 */
	private final File file;
	/**
	 * Guarded by this manager's lock. Readers copy the list before walking it.
	 */
	private final List<PreferenceManager> backups = new ArrayList<PreferenceManager>();
	/**
	 * Guarded by its own lock, separate from this manager's, so notifying listeners never holds
	 * the values' lock.
	 */
	private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	/**
	 * Sets up {@link #roaming}: the preferences of this application, read from (and saved to)
	 * <code>fileName</code> in the "Preferences" folder of the user's Tech4Learning folder (see
	 * {@link FileManager#getT4LFolder()}). The file <code>sharedFileName</code> in the same folder
	 * holds preferences shared by all Tech4Learning applications: it is the backup of
	 * {@link #roaming}, so a key the application's file does not hold is read from it.
	 *
	 * @param fileName the file of this application's preferences, such as
	 * "Frames 6 Prefs.pref".
	 * @param sharedFileName the file of the preferences all applications share.
	 */
	public static synchronized void initialize(String fileName, String sharedFileName) {
		File folder = new File(FileManager.getT4LFolder(), PREFERENCES_FOLDER);
		if (!folder.exists() && !folder.mkdirs()) {
			// Failing to create the folder is only reported; the manager is still built, and each
			// save tries to create the folder again.
			System.err.println("PreferenceManager: could not create \"" + folder.getAbsolutePath() + "\"");
		}
		PreferenceManager prefs = new PreferenceManager(fileName, new File(folder, fileName));
		if (sharedFileName != null) {
			// The shared file is added as a backup, so keys missing from the application's own
			// file are read from it.
			prefs.addBackup(new PreferenceManager(sharedFileName, new File(folder, sharedFileName)));
		}
		// Assigned only after the backup is attached, so other threads never see a roaming manager
		// without its backup.
		roaming = prefs;
	}

	/**
	 * Creates preferences kept in a <code>Properties</code> object (not saved to a file). The
	 * object is used as it is: values put into it directly are read by this manager.
	 *
	 * @param name the name of these preferences.
	 * @param properties where the values are kept.
	 */
	public PreferenceManager(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
		this.file = null;
	}

	/**
	 * Creates preferences saved in a file; the values the file holds are read now.
	 */
	private PreferenceManager(String name, File file) {
		this.name = name;
		this.properties = new Properties();
		this.file = file;
		// A missing file just means an empty start. A read error is logged and leaves whatever
		// values loaded before the failure.
		if (file.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				ErrorManager.println(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Adds preferences to read a key from when these preferences do not hold it.
	 */
	public void addBackup(PreferenceManager backup) {
		// Refusing itself as a backup keeps lookup from looping on itself; adding the same backup
		// twice has no effect.
		if (backup == null || backup == this) {
			return;
		}
		synchronized (this) {
			if (!backups.contains(backup)) {
				backups.add(backup);
			}
		}
	}

	/**
	 * Copies every value of these preferences into each backup (which saves it, if it is kept in
	 * a file).
	 */
	public void saveToBackups() {
		Map<String, String> values;
		PreferenceManager[] targets;
		synchronized (this) {
			// A null family name takes every key this manager holds, but not keys held only in its
			// backups.
			values = getFamily(null);
			targets = backups.toArray(new PreferenceManager[backups.size()]);
		}
		for (int a = 0; a < targets.length; a++) {
			// Each backup saves once for the whole batch, outside this manager's lock.
			targets[a].setAll(values);
		}
	}

	/**
	 * @return the values whose keys belong to a family: the key is the family's name or starts
	 * with the name followed by a dot. The keys are kept whole (e.g. "text.fontSize" for the
	 * family "text"). Values only held by backups are not included.
	 */
	public synchronized Map<String, String> getFamily(String familyName) {
		// The TreeMap returns the keys sorted.
		Map<String, String> map = new TreeMap<String, String>();
		Iterator<Map.Entry<Object, Object>> i = properties.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<Object, Object> entry = i.next();
			String key = String.valueOf(entry.getKey());
			// For the family "text", "text" and "text.fontSize" match but "textColor" does not.
			if (familyName == null || key.equals(familyName) || key.startsWith(familyName + ".")) {
				map.put(key, toString(entry.getValue()));
			}
		}
		return map;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	// ------------------------------------------------------------------ getters

	/**
	 * @return the value of a key, from these preferences or else from the backups, or
	 * <code>defaultValue</code> if none holds it.
	 */
	public String getString(String key, String defaultValue) {
		String value = lookup(key);
		return value == null ? defaultValue : value;
	}

	/** @return the value of a key ("true" or "false"), or the default if missing or unreadable. */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = lookup(key);
		if (value == null) {
			return defaultValue;
		}
		// Surrounding spaces and case are ignored, so " TRUE " reads as true; any other word gives
		// the default.
		value = value.trim();
		if (value.equalsIgnoreCase("true")) {
			return true;
		} else if (value.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	/** @return the value of a key, or the default if missing or not a number. */
	public int getInt(String key, int defaultValue) {
		String value = lookup(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the value of a key, or the default if missing or not a number. */
	public float getFloat(String key, float defaultValue) {
		String value = lookup(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Two integers, each optionally negative, separated by one or more non-digits. find() skips
	 * leading text, so "800x600", "800 x 600" and "size 800,600" all give 800 by 600.
	 */
	private static final Pattern TWO_NUMBERS = Pattern.compile("(-?\\d+)\\D+?(-?\\d+)");

	/**
	 * @return the size stored under a key (as "width x height", e.g. "800x600"), or the default if
	 * missing or unreadable.
	 */
	public Dimension getDimension(String key, Dimension defaultValue) {
		String value = lookup(key);
		if (value == null) {
			return defaultValue;
		}
		Matcher m = TWO_NUMBERS.matcher(value);
		if (!m.find()) {
			return defaultValue;
		}
		try {
			// Digits too long for an int make parseInt throw, which gives the default.
			return new Dimension(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	// ------------------------------------------------------------------ setters

	/**
	 * Stores a value (<code>null</code> removes the key). Listeners are told and, if these
	 * preferences are kept in a file, the file is saved.
	 *
	 * @return whether the stored value changed.
	 */
	public boolean setString(String key, String value) {
		String oldValue;
		synchronized (this) {
			// Only this manager's own value is compared, so a key held only by a backup is still
			// stored here.
			oldValue = toString(properties.get(key));
			if (value == null ? oldValue == null : value.equals(oldValue)) {
				return false;
			}
			if (value == null) {
				properties.remove(key);
			} else {
				properties.put(key, value);
			}
			// Saving inside the lock writes the file in the same order as the changes.
			save();
		}
		// Listeners run after the lock is released, so they may call back into this manager; by
		// then the value may already have been changed again.
		firePropertyChange(key, oldValue, value);
		return true;
	}

	/** Stores a value; see {@link #setString(String, String)}. */
	public boolean setBoolean(String key, boolean value) {
		return setString(key, Boolean.toString(value));
	}

	/** Stores a value; see {@link #setString(String, String)}. */
	public boolean setLong(String key, long value) {
		return setString(key, Long.toString(value));
	}

	/**
	 * Stores a size as "width x height" (<code>null</code> removes the key); see
	 * {@link #setString(String, String)}.
	 */
	public boolean setDimension(String key, Dimension d) {
		// Uses the "widthxheight" form that getDimension parses, such as "800x600".
		return setString(key, d == null ? null : d.width + "x" + d.height);
	}

	/** Stores several values, saving once. */
	private void setAll(Map<String, String> values) {
		List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		synchronized (this) {
			Iterator<Map.Entry<String, String>> i = values.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				String oldValue = toString(properties.get(entry.getKey()));
				// Only keys whose value actually differs are stored and reported.
				if (!entry.getValue().equals(oldValue)) {
					properties.put(entry.getKey(), entry.getValue());
					events.add(new PropertyChangeEvent(this, entry.getKey(), oldValue, entry.getValue()));
				}
			}
			// An unchanged batch neither writes the file nor fires events.
			if (events.isEmpty()) {
				return;
			}
			save();
		}
		for (int a = 0; a < events.size(); a++) {
			firePropertyChange(events.get(a));
		}
	}

	// ------------------------------------------------------------------ inner workings

	/** @return the value of a key here or in the backups, or <code>null</code>. */
	private String lookup(String key) {
		PreferenceManager[] targets;
		synchronized (this) {
			// A value held here always wins over the backups.
			String value = toString(properties.get(key));
			if (value != null) {
				return value;
			}
			// The backups are copied under the lock and searched after releasing it, so this lock
			// is never held while a backup takes its own. A backup's own backups are searched
			// before the next backup in the list.
			targets = backups.toArray(new PreferenceManager[backups.size()]);
		}
		for (int a = 0; a < targets.length; a++) {
			String value = targets[a].lookup(key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Writes the values to the file (through a temporary file, so a failed save leaves the last
	 * saved values). Called while holding the lock.
	 */
	private void save() {
		if (file == null) {
			return;
		}
		// getAbsoluteFile makes sure a relative file name still has a parent folder.
		File folder = file.getAbsoluteFile().getParentFile();
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The temporary file sits in the same folder so that renaming it onto the target file
		// stays on one file system.
		File temp = new File(folder, file.getName() + ".tmp");
		OutputStream out = null;
		try {
			// Properties.store writes only String keys and values, so every entry is first copied
			// as text.
			Properties copy = new Properties();
			Iterator<Map.Entry<Object, Object>> i = properties.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<Object, Object> entry = i.next();
				copy.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
			out = new FileOutputStream(temp);
			copy.store(out, name);
			out.close();
			// Setting out to null keeps the finally block from closing the stream a second time.
			out = null;
			if (!temp.renameTo(file)) {
				// some systems do not rename over an existing file
				file.delete();
				if (!temp.renameTo(file)) {
					throw new IOException("Could not save \"" + file.getAbsolutePath() + "\"");
				}
			}
		} catch (IOException e) {
			// Errors are logged, not thrown, so setters still report a change even when the file
			// was not written.
			ErrorManager.println(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void firePropertyChange(String key, String oldValue, String newValue) {
		firePropertyChange(new PropertyChangeEvent(this, key, oldValue, newValue));
	}

	private void firePropertyChange(PropertyChangeEvent e) {
		PropertyChangeListener[] array;
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				return;
			}
			// Listeners are called from a copy, so a listener may add listeners while being
			// notified.
			array = listeners.toArray(new PropertyChangeListener[listeners.size()]);
		}
		for (int a = 0; a < array.length; a++) {
			array[a].propertyChange(e);
		}
	}
}
