/*
 * Builds a two-row form: a movie type with a settings button, and a size with an export button.
 * The type list is the formats of every exporter the handler offers, shown in upper case, and
 * getSelectedType turns the choice back into lower case to find the exporter again. Export hides
 * the window and hands the lowercase type and the chosen size to the handler with the
 * "user_choice" option. updateControls enables the buttons from the current type.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The detailed export options of an animation: any movie type its exporters write, at a chosen
 * size, with the type's own settings.
 */
public class ExportAnimationPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final AnimationExportHandler handler;
	private final Animation animation;
	private final ApplicationFrame<?> appFrame;
	private final JComboBox<String> typeBox = new JComboBox<String>();
	private final JComboBox<LocalizedString> sizeBox = new JComboBox<LocalizedString>();
	private final LocalizedButton settingsButton = new LocalizedButton("ExportAnimationPanel.settings");
	private final LocalizedButton exportButton = new LocalizedButton("ExportAnimationPanel.export");
	private final Dimension[] sizes;

	public ExportAnimationPanel(ApplicationFrame<?> appFrame, Animation animation) {
		super(new GridBagLayout());
		this.appFrame = appFrame;
		this.animation = animation;
		handler = new AnimationExportHandler(appFrame, animation, null, 10);
		for (AnimationExporter exporter : handler.getAnimationExporters()) {
			for (String type : exporter.getExportFormats())
				typeBox.addItem(type.toUpperCase());
		}
		int w = animation.getWidth(), h = animation.getHeight();
		// The sizes match the size labels and the sizeBox items index for index. The last entry is
		// the animation's own size.
		sizes = new Dimension[] { new Dimension(320, 240), new Dimension(480, 360), new Dimension(w, h) };
		String[] keys = { "ExportSubpanel.sizeComboBox.podcast", "ExportSubpanel.sizeComboBox.web",
				"ExportSubpanel.sizeComboBox.full" };
		for (int i = 0; i < sizes.length; i++)
			sizeBox.addItem(new LocalizedString.Basic(keys[i], "" + sizes[i].width, "" + sizes[i].height));
		// The full-size entry is chosen by default.
		sizeBox.setSelectedIndex(2);

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		add(new LocalizedLabel("ExportAnimationPanel.type"), c);
		c.gridx = 1;
		add(typeBox, c);
		c.gridx = 2;
		add(settingsButton, c);
		c.gridx = 0;
		c.gridy = 1;
		add(new LocalizedLabel("ExportSubpanel.sizeLabel"), c);
		c.gridx = 1;
		add(sizeBox, c);
		c.gridx = 2;
		add(exportButton, c);

		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateControls();
			}
		});
		settingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String type = getSelectedType();
				// The settings button is enabled only when this exporter reports the type as
				// editable.
				handler.getAnimationExporter(type).editMovieType(type, ExportAnimationPanel.this.appFrame,
						ExportAnimationPanel.this.animation, handler.preferences);
			}
		});
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected index picks from sizes because the two lists were built in the same
				// order.
				Dimension size = sizes[sizeBox.getSelectedIndex()];
				Window w = SwingUtilities.getWindowAncestor(ExportAnimationPanel.this);
				// The window is hidden before the export starts, so the form is not left showing
				// during the export.
				if (w != null)
					w.setVisible(false);
				// "user_choice" matches the USER_CHOICE name without regard to case, so the export
				// uses the settings the user chose.
				handler.export(getSelectedType(), "user_choice", true, size.width, size.height, true);
			}
		});
		updateControls();
	}

	private String getSelectedType() {
		return ((String) typeBox.getSelectedItem()).toLowerCase();
	}

	private void updateControls() {
		// The selection is null when no exporter offers any type, and then both buttons are
		// disabled.
		boolean chosen = typeBox.getSelectedItem() != null;
		exportButton.setEnabled(chosen);
		// The && keeps getSelectedType from running on a null selection. It would fail there,
		// because it lower-cases the selected item.
		settingsButton.setEnabled(chosen && handler.getAnimationExporter(getSelectedType()).isMovieTypeEditable(getSelectedType()));
	}
}
