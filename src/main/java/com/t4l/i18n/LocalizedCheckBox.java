/*
 * A JCheckBox whose text is looked up from a key at construction and on each locale update, until
 * a plain setText fixes it.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JCheckBox;

/**
 * A <code>JCheckBox</code> whose text is looked up by key in the strings file.
 */
public class LocalizedCheckBox extends JCheckBox implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedText;

	/** @param key the key of the check box's text. */
	public LocalizedCheckBox(String key) {
		super();
		localizedText = new LocalizedString.Basic(key);
		// Calls super.setText, because this class's setText would set localizedText back to null
		// and stop later updates.
		super.setText(localizedText.getLocalizedText());
	}

	/** Sets a fixed text, which locale updates leave alone. */
	@Override
	public void setText(String text) {
		localizedText = null;
		super.setText(text);
	}

	public void updateLocale(Locale locale) {
		if (localizedText != null)
			super.setText(localizedText.getLocalizedText());
	}

	/** Sets the locale and looks the text up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}
}
