/*
 * A default JSlider with a tooltip from a strings file key, refreshed on each locale update until
 * setToolTipText(String) fixes it.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JSlider;

/**
 * A <code>JSlider</code> from 0 to 100 whose tooltip is looked up by key in the strings file.
 */
public class LocalizedSlider extends JSlider implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedToolTip;

	/** @param toolTipKey the key of the slider's tooltip. */
	public LocalizedSlider(String toolTipKey) {
		super();
		localizedToolTip = new LocalizedString.Basic(toolTipKey);
		// Goes through super, because the override would null localizedToolTip and end the
		// updates.
		super.setToolTipText(localizedToolTip.getLocalizedText());
	}

	/** Sets a fixed tooltip, which locale updates leave alone. */
	@Override
	public void setToolTipText(String text) {
		localizedToolTip = null;
		super.setToolTipText(text);
	}

	public void updateLocale(Locale locale) {
		// Null after a plain tooltip was set, which then stays unchanged.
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
