/*
 * Shows a given options panel in a QDialog titled with a localized string, with a footer that
 * holds a single localized Close button.
 */
package com.t4l.export;

import com.t4l.i18n.LocalizedButton;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A dialog showing a panel of export options, closed with its Close button.
 */
public class ExportDocDialog extends QDialog {
	private static final long serialVersionUID = 1L;

	public ExportDocDialog(JComponent panel) {
		this(panel, new LocalizedButton("Close"));
	}

	/**
	 * The private constructor lets the public one create the button once, so the same instance is
	 * both the footer's only control and its last argument.
	 */
	private ExportDocDialog(JComponent panel, JButton close) {
		super(null, Strings.Get("ExportDialogPreferencesTitle"), null, panel,
				new DialogFooter(null, new JComponent[] { close }, true, close), true);
	}
}
