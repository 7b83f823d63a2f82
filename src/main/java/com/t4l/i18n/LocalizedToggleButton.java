/*
 * A JToggleButton whose tooltip may be a LocalizedString that is looked up again on each locale
 * update, until a plain tooltip fixes it.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A <code>JToggleButton</code> whose tooltip is a {@link LocalizedString}.
 */
public class LocalizedToggleButton extends JToggleButton implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedToolTip;

	/** @param icon the icon of the button, or <code>null</code> to set it later. */
	public LocalizedToggleButton(Icon icon) {
		// No tooltip is set here, so updateLocale does nothing until
		// setToolTipText(LocalizedString) supplies one.
		super(icon);
	}

	/** @param toolTip the tooltip, looked up now and on every locale update. */
	public void setToolTipText(LocalizedString toolTip) {
		localizedToolTip = toolTip;
		super.setToolTipText(toolTip == null ? null : toolTip.getLocalizedText());
	}

	/** Sets a fixed tooltip, which locale updates leave alone. */
	@Override
	public void setToolTipText(String text) {
		localizedToolTip = null;
		super.setToolTipText(text);
	}

	public void updateLocale(Locale locale) {
		// Goes through super, so the plain-String override doesn't forget localizedToolTip.
		if (localizedToolTip != null)
			super.setToolTipText(localizedToolTip.getLocalizedText());
	}

	/** Sets the locale and looks the tooltip up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}
}
