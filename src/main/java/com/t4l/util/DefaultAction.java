/*
 * Derives a Swing action's name, tooltip and action command from one key looked up through
 * Strings. Each actionPerformed is relayed as a fresh event to at most one listener, set later
 * through setActionListener. The relayed event takes its time and modifiers from the incoming
 * event.
 */
package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action named by a key of the strings file that reports to one listener. The listener hears
 * an event whose source is this action and whose command is the key.
 */
public class DefaultAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final String localizationKey;
	/**
	 * Transient, so a deserialized action has no listener and ignores events until one is set
	 * again.
	 */
	private transient ActionListener actionListener;

	/**
	 * @param localizationKey the key of the action's name; "key" + "Tip" (else the name) is its
	 *        short description.
	 * @param icon the action's icon, or null.
	 */
	public DefaultAction(String localizationKey, Icon icon) {
		super(Strings.getDefaultStrings().get(localizationKey), icon);
		this.localizationKey = localizationKey;
		String tip = Strings.Get(localizationKey + "Tip");
		putValue(SHORT_DESCRIPTION, tip == null ? getValue(NAME) : tip);
		putValue(ACTION_COMMAND_KEY, localizationKey);
	}

	/** @param l the listener this action reports to, or null. */
	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public void actionPerformed(ActionEvent e) {
		ActionListener l = actionListener;
		// A null incoming event gets the current time and no modifiers.
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, localizationKey,
					e == null ? System.currentTimeMillis() : e.getWhen(), e == null ? 0 : e.getModifiers()));
	}
}
