/*
 * Adds a strings-file tooltip to a FloatSlider. The key becomes a LocalizedString whose lookup is
 * shown now and again on every locale update. A plain setToolTipText call fixes the tooltip and
 * ends the updates.
 */
package com.t4l.i18n;

import com.t4l.swing.FloatSlider;

import java.util.Locale;

/**
 * A {@link FloatSlider} whose tooltip is looked up by key in the strings file.
 */
public class LocalizedFloatSlider extends FloatSlider implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedToolTip;

	/**
	 * Creates a slider set to its minimum.
	 *
	 * @param orientation <code>HORIZONTAL</code> or <code>VERTICAL</code>.
	 * @param min the smallest value.
	 * @param max the largest value.
	 * @param intMin the integer position of <code>min</code>.
	 * @param intMax the integer position of <code>max</code>.
	 * @param toolTipKey the key of the slider's tooltip.
	 */
	public LocalizedFloatSlider(int orientation, float min, float max, int intMin, int intMax, String toolTipKey) {
		// The five range arguments go to FloatSlider unchanged; the tooltip field is assigned only
		// afterwards, so a setToolTipText call made during that constructor can't clear it.
		super(orientation, min, max, intMin, intMax);
		localizedToolTip = new LocalizedString.Basic(toolTipKey);
		super.setToolTipText(localizedToolTip.getLocalizedText());
	}

	/** Sets a fixed tooltip, which locale updates leave alone. */
	@Override
	public void setToolTipText(String text) {
		localizedToolTip = null;
		super.setToolTipText(text);
	}

	public void updateLocale(Locale locale) {
		// Refreshes through super so the override doesn't null the field it reads.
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
