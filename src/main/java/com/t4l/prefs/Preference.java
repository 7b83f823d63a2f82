/*
 * Base class for a panel of settings, plus the dialog that shows them all. showDialog loads each
 * preference, puts its panel on a tab for its group, then keeps showing the dialog until the user
 * cancels or every save succeeds. Subclasses supply the panel and move values between it and
 * storage through load and save.
 */
package com.t4l.prefs;

import com.t4l.error.ErrorManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.util.Strings;

import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A panel of settings in the preferences dialog ({@link #showDialog(Window, Preference[])}): it
 * loads the stored values into its controls and saves them back, usually to the roaming
 * {@link PreferenceManager} so that they are kept across starts.
 */
public abstract class Preference {
	private final String name;
	private final PreferenceGroup group;

	/** @param name the title shown above the panel. */
	public Preference(String name, PreferenceGroup group) {
		this.name = name;
		this.group = group;
	}

	public String getName() {
		return name;
	}

	public PreferenceGroup getGroup() {
		return group;
	}

	/** Looks up the texts of the panel again after the locale changed. */
	public abstract void updatePreferenceLocale(Locale l);

	/** @return the controls of these settings. */
	public abstract JPanel getPanel();

	/** Shows the stored values in the controls. */
	public abstract void load() throws Exception;

	/**
	 * Stores the values of the controls.
	 *
	 * @return whether the program must start again for the change to apply.
	 * @throws IllegalArgumentException with the message to show if a value is not allowed.
	 */
	public abstract boolean save() throws Exception;

	/**
	 * Shows the preferences (a tab per group) in a dialog. OK saves them all; a value that is not
	 * allowed is reported and the dialog stays open.
	 *
	 * @return whether the preferences were saved.
	 */
	public static boolean showDialog(Window owner, Preference[] prefs) {
		JTabbedPane tabs = new JTabbedPane();
		// The map keeps tabs in the order each group first appears. PreferenceGroup does not
		// override equals, so groups are matched by identity and two group objects with the same
		// name get two tabs.
		Map<PreferenceGroup, JPanel> pages = new LinkedHashMap<PreferenceGroup, JPanel>();
		for (Preference p : prefs) {
			try {
				p.load();
			} catch (Exception e) {
				// A load failure is only logged; the panel is still shown with whatever its
				// controls hold.
				ErrorManager.println(e);
			}
			JPanel page = pages.get(p.getGroup());
			if (page == null) {
				page = new JPanel();
				page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
				pages.put(p.getGroup(), page);
				tabs.addTab(p.getGroup().getName(), page);
			}
			// The border is set on one call's result and the panel of another call is added, so
			// getPanel must return the same panel each time.
			p.getPanel().setBorder(BorderFactory.createTitledBorder(p.getName()));
			page.add(p.getPanel());
		}
		// Each OK press tries to save. Cancel, Escape or closing the dialog ends the loop with
		// nothing saved.
		while (QDialog.showDialog(owner, Strings.Get("Preference.dialogTitle"), QDialog.PLAIN_MESSAGE, tabs, null,
				DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL) == DialogFooter.OK_OPTION) {
			try {
				boolean restart = false;
				for (Preference p : prefs)
					restart |= p.save();
				if (restart)
					MessageDialog.showWarningDialog(owner, Strings.Get("Preference.restart"), false);
				return true;
			} catch (Exception e) {
				MessageDialog.showErrorDialog(owner, e.getMessage());
			}
		}
		return false;
	}
}
