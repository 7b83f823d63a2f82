/*
 * Builds one shared Swing action, labelled with a localized string and bound to the platform's
 * menu key plus Q. Firing it calls exit, which ends the virtual machine with status 0.
 */
package com.t4l.exit;

import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Ends the application on the user's request.
 */
public class ExitManager {

	private static Action exitAction;

	/**
	 * Returns the action that ends the application, for an "Exit" item of the File menu (with the
	 * platform's menu shortcut and Q). Every call returns the same action.
	 */
	public static synchronized Action addExitHandler() {
		// The method is synchronized, so the lazy creation runs under the class lock and
		// concurrent first calls still make only one action.
		if (exitAction == null) {
			exitAction = new AbstractAction(Strings.Get("ExitManager.Exit")) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					exit();
				}
			};
			// The platform's menu shortcut mask is used instead of a fixed modifier, so the
			// accelerator follows the platform's menu key.
			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			exitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, mask));
		}
		return exitAction;
	}

	/**
	 * Ends the application: the virtual machine exits (its shutdown hooks run).
	 */
	public static void exit() {
		System.exit(0);
	}
}
