/*
 * Static helpers that format a list of warnings as bullet lines for a dialog's content panel,
 * either one line per warning or one line per group of warnings that share a collective text.
 */
package com.t4l.swing.warning;

import com.t4l.swing.QDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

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
	 * @param text the message (shown in bold).
	 * @param warningHeader the line above the warnings, or null.
	 * @param warnings the warnings to list under the message.
	 * @param group true to list warnings of the same kind once, by their collective text.
	 */
	public static JComponent createWarningContent(String text, String warningHeader, Warning[] warnings,
			boolean group) {
		StringBuffer sb = new StringBuffer();
		// The header appears only when there is at least one warning to list under it.
		if (warnings.length > 0 && warningHeader != null)
			sb.append(warningHeader);
		if (group) {
			// A LinkedHashMap keeps the groups in the order their first warning appears.
			Map<String, List<Warning>> kinds = new LinkedHashMap<String, List<Warning>>();
			for (Warning w : warnings) {
				// The key is the string form of the collective text, so warnings whose collective
				// texts print the same end up in one group.
				String key = String.valueOf(w.getCollectiveText());
				if (!kinds.containsKey(key))
					kinds.put(key, new ArrayList<Warning>());
				kinds.get(key).add(w);
			}
			for (List<Warning> kind : kinds.values()) {
				Warning w = kind.get(0);
				// A group of several warnings shows the collective text of its first warning, and
				// a group of one shows that warning's own text; warnings A, A and B give two
				// lines, A's collective text and B's own text.
				append(sb, (kind.size() > 1 ? w.getCollectiveText() : w.getText()).getLocalizedText());
			}
		} else {
			for (Warning w : warnings)
				append(sb, w.getText().getLocalizedText());
		}
		// With no lines and no header, the detail passed is null and not an empty string.
		return QDialog.createContentPanel(text, sb.length() == 0 ? null : sb.toString(), null, true);
	}

	private static void append(StringBuffer sb, String line) {
		// Every line starts with a bullet, and a newline comes before each line except the first,
		// so the text never starts or ends with a blank line.
		sb.append(sb.length() == 0 ? "" : "\n").append("\u2022 ").append(line);
	}
}
