/*
 * Keeps a JSpinner's tooltip, and that of its editor's text field, in step with a strings file
 * key. Every route ends in applyToolTip, which sets both: construction, a plain setToolTipText
 * call, setEditor and locale updates.
 */
package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * A <code>JSpinner</code> whose tooltip is looked up by key in the strings file. The tooltip is
 * also given to the spinner's text field, which covers most of the spinner.
 */
public class LocalizedSpinner extends JSpinner implements Localizable {

	private static final long serialVersionUID = 1L;

	private LocalizedString localizedToolTip;

	/**
	 * @param model the values of the spinner.
	 * @param toolTipKey the key of the spinner's tooltip.
	 */
	public LocalizedSpinner(SpinnerModel model, String toolTipKey) {
		super(model);
		localizedToolTip = new LocalizedString.Basic(toolTipKey);
		applyToolTip(localizedToolTip.getLocalizedText());
	}

	/** Sets a fixed tooltip, which locale updates leave alone. */
	@Override
	public void setToolTipText(String text) {
		localizedToolTip = null;
		applyToolTip(text);
	}

	/** Keeps the tooltip on a new editor too. */
	@Override
	public void setEditor(JComponent editor) {
		super.setEditor(editor);
		// Copies the spinner's current tooltip onto the new editor; if this runs while JSpinner's
		// constructor is still working, the tooltip is still null.
		applyToolTip(getToolTipText());
	}

	private void applyToolTip(String text) {
		super.setToolTipText(text);
		JComponent editor = getEditor();
		// Only DefaultEditor exposes a text field, so other editors get no tooltip of their own; a
		// null editor fails the instanceof test.
		if (editor instanceof JSpinner.DefaultEditor)
			((JSpinner.DefaultEditor) editor).getTextField().setToolTipText(text);
	}

	public void updateLocale(Locale locale) {
		// Uses applyToolTip rather than setToolTipText, which would null localizedToolTip.
		if (localizedToolTip != null)
			applyToolTip(localizedToolTip.getLocalizedText());
	}

	/** Sets the locale and looks the tooltip up again. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		updateLocale(l);
	}
}
