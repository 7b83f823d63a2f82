package com.t4l.swing.warning;

import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Builds the content of dialogs that report the warnings of a finished task.
 */
public class WarningDialog {

	private WarningDialog() {
	}

	/** @return true if one of the warnings may be submitted with a problem report. */
	public static boolean canSubmit(Warning[] warnings) {
		for (Warning w : warnings) {
			if (w.canSubmit())
				return true;
		}
		return false;
	}

	/**
	 * @param text the message.
	 * @param warningHeader the line above the warnings, or null.
	 * @param warnings the warnings to list under the message.
	 * @param group true to list warnings of the same kind once, by their collective text.
	 */
	public static JComponent createWarningContent(String text, String warningHeader, Warning[] warnings,
			boolean group) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setOpaque(false);
		panel.add(createText(text, true));
		if (warnings.length > 0 && warningHeader != null)
			panel.add(createText(warningHeader, false));
		List<String> lines = new ArrayList<String>();
		if (group) {
			Map<String, List<Warning>> kinds = new LinkedHashMap<String, List<Warning>>();
			for (Warning w : warnings) {
				String key = String.valueOf(w.getCollectiveText());
				if (!kinds.containsKey(key))
					kinds.put(key, new ArrayList<Warning>());
				kinds.get(key).add(w);
			}
			for (List<Warning> kind : kinds.values()) {
				Warning w = kind.get(0);
				lines.add((kind.size() > 1 ? w.getCollectiveText() : w.getText()).getLocalizedText());
			}
		} else {
			for (Warning w : warnings)
				lines.add(w.getText().getLocalizedText());
		}
		for (String line : lines)
			panel.add(createText("\u2022 " + line, false));
		return panel;
	}

	private static JComponent createText(String s, boolean bold) {
		JTextArea area = new JTextArea(s);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setEditable(false);
		area.setOpaque(false);
		area.setColumns(32);
		Font font = UIManager.getFont("Label.font");
		if (font != null)
			area.setFont(bold ? font.deriveFont(Font.BOLD) : font);
		area.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		return area;
	}
}
