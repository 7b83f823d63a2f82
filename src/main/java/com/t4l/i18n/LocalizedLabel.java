/*
 * A JLabel whose text is held either as a LocalizedString, shown now and looked up again on each
 * locale update, or as fixed text set through setText(String).
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JLabel;

/**
 * A <code>JLabel</code> whose text is a {@link LocalizedString}.
 */
public class LocalizedLabel extends JLabel implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedText;

	/** Creates a label without text. */
	public LocalizedLabel() {
		super();
	}

	/** @param key the key of the label's text. */
	public LocalizedLabel(String key) {
		this(new LocalizedString.Basic(key));
	}

	/** @param text the text of the label. */
	public LocalizedLabel(LocalizedString text) {
		super();
		setText(text);
	}

	/** @param text the text of the label, looked up now and on every locale update. */
	public void setText(LocalizedString text) {
		localizedText = text;
		// A null LocalizedString shows no text and leaves nothing for updateLocale to refresh.
		super.setText(text == null ? null : text.getLocalizedText());
	}

	/** Sets a fixed text, which locale updates leave alone. */
	@Override
	public void setText(String text) {
		localizedText = null;
		super.setText(text);
	}

	public void updateLocale(Locale locale) {
		// Goes through super, because the override of setText(String) would null localizedText.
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
