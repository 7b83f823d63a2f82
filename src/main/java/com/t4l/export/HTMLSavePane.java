/*
 * Asks where to save a web page export. The constructor picks folder or file mode from the suffix,
 * prefills the document's name and stores the project type as a client property. The nested
 * accessory holds a zip check box that reads its state from an options map and writes it back
 * under KEY_ZIP.
 */
package com.t4l.export;

import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.swing.Accessory;
import com.t4l.swing.T4LSaveLocationPane;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Map;

/**
 * Asks where to save a document as a web page: a folder of files, or a zip archive of them.
 */
public class HTMLSavePane extends T4LSaveLocationPane {
	private static final long serialVersionUID = 1L;

	/** The options of web page exports. */
	public static class HTMLAccessory extends Accessory {
		private static final long serialVersionUID = 1L;

		/** A Boolean option: true to save the web page as one zip archive. */
		public static final String KEY_ZIP = "html.zip";

		/** Whether the web page may be saved as a zip archive. */
		public static enum Options {
			ZIP_AVAILABLE, ZIP_UNAVAILABLE
		}

		private final LocalizedCheckBox zipCheckBox = new LocalizedCheckBox("HTMLSavePane.zip");

		/** @param zipByDefault whether the zip choice starts checked. */
		public HTMLAccessory(boolean zipByDefault, Options options) {
			setLayout(new FlowLayout(FlowLayout.LEFT));
			zipCheckBox.setOpaque(false);
			zipCheckBox.setSelected(zipByDefault);
			// When zip is unavailable the box is only hidden, not removed, so save still finds it
			// and writes false.
			zipCheckBox.setVisible(options == Options.ZIP_AVAILABLE);
			add(zipCheckBox);
		}

		/** A missing value keeps the current choice. */
		@Override
		public void read(Map<String, Object> source) {
			// getBoolean falls back to the box's current state when the map has no KEY_ZIP entry.
			zipCheckBox.setSelected(getBoolean(source, KEY_ZIP, zipCheckBox.isSelected()));
		}

		/** A hidden zip choice saves false. */
		@Override
		public void save(Map<String, Object> dest) {
			dest.put(KEY_ZIP, zipCheckBox.isVisible() && zipCheckBox.isSelected());
		}
	}

	/**
	 * @param ext "zip" to save a zip archive, "" to save a folder.
	 * @param projectType the key the place used is remembered under.
	 */
	public HTMLSavePane(Frame frame, DocumentEditor editor, String ext, String projectType) {
		super(frame, ext);
		// An empty suffix chooses a folder; "zip" or any other suffix chooses a file.
		setDirectory(ext.length() == 0);
		setSaveName(editor.getName());
		// The project type is stored under the "sidebarPreferenceKey" client property, so the
		// remembered place is kept per project type.
		putClientProperty("sidebarPreferenceKey", projectType);
	}
}
