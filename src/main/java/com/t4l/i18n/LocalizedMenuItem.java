/*
 * Keeps a menu item's text and accelerator in step with the default strings file under a key.
 * setKey and each locale update look up the text and pass the key to updateMenuShortcut. That
 * method is static so other menu items, such as the checkable one, can use it too. Calling
 * setText(String) clears the key, and after that neither the text nor the shortcut is refreshed.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * A <code>JMenuItem</code> whose text is looked up by key in the strings file. A key may also
 * have a keyboard shortcut: the strings file entry <code>key+"Shortcut"</code> names the key
 * (and optional extra modifiers) that, together with the platform's menu shortcut modifier,
 * triggers the item; for example <code>SaveShortcut=S</code> or <code>RedoShortcut=shift Z</code>.
 */
public class LocalizedMenuItem extends JMenuItem implements Localizable {

	private static final long serialVersionUID = 1L;

	/** The suffix of the strings file entries that hold shortcuts. */
	public static final String SHORTCUT_SUFFIX = "Shortcut";

	private String key;

	/** @param key the key of the item's text. */
	public LocalizedMenuItem(String key) {
		super();
		setKey(key);
	}

	/**
	 * @param action the action of this item.
	 * @param key the key of the item's text, or <code>null</code> to keep the action's name.
	 */
	public LocalizedMenuItem(Action action, String key) {
		super(action);
		// With a null key the item keeps the text its action gave it and is never looked up again.
		if (key != null)
			setKey(key);
	}

	/**
	 * Changes the key of this item: its text and shortcut are looked up again.
	 *
	 * @param key the new key.
	 */
	public void setKey(String key) {
		this.key = key;
		// Runs the lookup at once, so the item shows the new key's text and shortcut before any
		// locale change.
		updateLocale(getLocale());
	}

	/** Sets a fixed text, which locale updates leave alone. */
	@Override
	public void setText(String text) {
		key = null;
		super.setText(text);
	}

	public void updateLocale(Locale locale) {
		if (key != null) {
			super.setText(Strings.getDefaultStrings().get(key));
			updateMenuShortcut(this, key);
		}
	}

	/** Sets the locale and looks the text up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}

	/**
	 * Gives a menu item the shortcut that the strings file names for a key (see the class
	 * comment). An item whose key names no shortcut keeps its accelerator.
	 *
	 * @param item the item to change.
	 * @param key the localization key of the item; <code>null</code> changes nothing.
	 */
	public static void updateMenuShortcut(JMenuItem item, String key) {
		if (key == null)
			return;
		// Example: key "Save" reads the entry "SaveShortcut"; a missing or blank entry keeps the
		// current accelerator.
		String spec = Strings.Get(key + SHORTCUT_SUFFIX);
		if (spec == null || spec.trim().length() == 0)
			return;
		// KeyStroke.getKeyStroke(String) returns null for text it can't parse; that case is
		// reported on standard error and the accelerator is left alone.
		KeyStroke stroke = KeyStroke.getKeyStroke(spec.trim());
		if (stroke == null) {
			System.err.println("LocalizedMenuItem: the shortcut \"" + spec + "\" of \"" + key + "\" is not understood.");
			return;
		}
		// The parsed modifiers are ORed with the platform mask, so "shift Z" becomes Shift+Z plus
		// the menu shortcut key, for example Ctrl where that is the platform's key.
		item.setAccelerator(KeyStroke.getKeyStroke(stroke.getKeyCode(), stroke.getModifiers() | getMenuShortcutMask()));
	}

	private static int getMenuShortcutMask() {
		// Toolkit.getMenuShortcutKeyMask throws HeadlessException without a display, so headless
		// runs fall back to Ctrl.
		if (GraphicsEnvironment.isHeadless())
			return InputEvent.CTRL_MASK;
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}
}
