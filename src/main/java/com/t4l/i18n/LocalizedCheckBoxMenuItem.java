/*
 * Keeps a checkable menu item's text and shortcut in step with the default strings file, keyed by
 * a plain String rather than a LocalizedString; the shortcut comes from
 * LocalizedMenuItem.updateMenuShortcut.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A <code>JCheckBoxMenuItem</code> whose text is looked up by key in the strings file.
 */
public class LocalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements Localizable {

	private static final long serialVersionUID = 1L;

	private String key;

	/**
	 * @param action the action of this item.
	 * @param key the key of the item's text.
	 */
	public LocalizedCheckBoxMenuItem(Action action, String key) {
		super(action);
		// Assigned after super(action), which may show the action's name through the overridden
		// setText and so clear key; the first lookup below then replaces that name.
		this.key = key;
		// Swing keeps an action's SELECTED_KEY in step with the check only once the key is set.
		if (action != null && action.getValue(Action.SELECTED_KEY) == null)
			action.putValue(Action.SELECTED_KEY, Boolean.valueOf(isSelected()));
		updateLocale(getLocale());
	}

	/** Sets a fixed text, which locale updates leave alone. */
	@Override
	public void setText(String text) {
		key = null;
		super.setText(text);
	}

	public void updateLocale(Locale locale) {
		// A null key, meaning fixed text, leaves both the text and the accelerator as they are.
		if (key != null) {
			super.setText(Strings.getDefaultStrings().get(key));
			LocalizedMenuItem.updateMenuShortcut(this, key);
		}
	}

	/** Sets the locale and looks the text up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}
}
