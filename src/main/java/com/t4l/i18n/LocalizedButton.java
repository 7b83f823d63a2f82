/*
 * Shows a JButton's text and tooltip from LocalizedString objects and looks both up again when the
 * locale changes. Each of the two has two setters. The plain String setter stores fixed text and
 * forgets the LocalizedString. The LocalizedString setter remembers it and shows its current
 * lookup. updateLocale, reached through setLocale or called directly by code that walks
 * Localizable components, refreshes whichever values are remembered; it goes through super's
 * setters because this class's own String setters would clear them.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A <code>JButton</code> whose text and tooltip are {@link LocalizedString}s.
 */
public class LocalizedButton extends JButton implements Localizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Either field is null when the matching text is fixed or absent, and updateLocale then skips
	 * it.
	 */
	private LocalizedString localizedText, localizedToolTip;

	/** @param key the key of the button's text in the strings file. */
	public LocalizedButton(String key) {
		this(new LocalizedString.Basic(key), null);
	}

	/**
	 * @param strings the strings to look the key up in.
	 * @param key the key of the button's text.
	 */
	public LocalizedButton(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key), null);
	}

	/** @param icon the icon of a button without text. */
	public LocalizedButton(Icon icon) {
		this(null, icon);
	}

	/**
	 * @param text the text of the button, or <code>null</code> for none.
	 * @param icon the icon of the button, or <code>null</code> for none.
	 */
	public LocalizedButton(LocalizedString text, Icon icon) {
		// The text is applied only after super returns, so nothing the JButton constructor does
		// through the overridden setText(String) can clear it.
		super(null, icon);
		setText(text);
	}

	/** @param text the text of the button, looked up now and on every locale update. */
	public void setText(LocalizedString text) {
		localizedText = text;
		super.setText(text == null ? null : text.getLocalizedText());
	}

	/** Sets a fixed text, which locale updates leave alone. */
	@Override
	public void setText(String text) {
		localizedText = null;
		super.setText(text);
	}

	/** @param toolTip the tooltip, looked up now and on every locale update. */
	public void setToolTipText(LocalizedString toolTip) {
		localizedToolTip = toolTip;
		super.setToolTipText(toolTip == null ? null : toolTip.getLocalizedText());
	}

	/**
	 * @param strings the strings to look the key up in.
	 * @param key the key of the tooltip.
	 */
	public void setToolTipText(Strings strings, String key) {
		setToolTipText(new LocalizedString.Basic(strings, key));
	}

	/** Sets a fixed tooltip, which locale updates leave alone. */
	@Override
	public void setToolTipText(String text) {
		localizedToolTip = null;
		super.setToolTipText(text);
	}

	public void updateLocale(Locale locale) {
		// The new text comes from each LocalizedString's own lookup, so a null locale is harmless
		// here.
		if (localizedText != null)
			super.setText(localizedText.getLocalizedText());
		if (localizedToolTip != null)
			super.setToolTipText(localizedToolTip.getLocalizedText());
	}

	/** Sets the locale and looks the text up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}
}
