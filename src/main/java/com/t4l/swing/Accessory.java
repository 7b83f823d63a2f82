/*
 * Base Swing panel for option controls: subclasses read values from a map of options and save the
 * user's choices back to one.
 */
package com.t4l.swing;

import java.util.Map;

import javax.swing.JPanel;

/**
 * Controls that add options to a dialog or panel: they show the values of a map of options and
 * put the values the user chose back into one.
 */
public abstract class Accessory extends JPanel {
	private static final long serialVersionUID = 1L;

	public Accessory() {
		// Not opaque, so the host's background shows through.
		setOpaque(false);
	}

	/** Shows the values of <code>source</code> (which may be null or lack keys: defaults apply). */
	public abstract void read(Map<String, Object> source);

	/** Puts the values the controls show into <code>dest</code>. */
	public abstract void save(Map<String, Object> dest);

	/**
	 * @return the Boolean stored under the key, or <code>defaultValue</code> if the map is null
	 *         or holds no Boolean there.
	 */
	public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
		// A null map or a value of another type gives the default; for example, the String "true"
		// yields defaultValue.
		Object value = map == null ? null : map.get(key);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
	}
}
