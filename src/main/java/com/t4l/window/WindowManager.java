/*
 * Static helpers over all of the application's windows: one picks the owner for a new dialog, one
 * closes open menus before a dialog appears, and one checks whether a modal dialog of a given
 * class is up.
 */
package com.t4l.window;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Finds the application's windows for dialogs that need an owner, and prepares the screen before
 * a dialog is shown.
 */
public class WindowManager {

	private WindowManager() {
	}

	/**
	 * @return the window the user works in: the active window if there is one, otherwise the
	 * most recently created window that is showing (a frame or dialog rather than a popup when
	 * possible), or <code>null</code> if no window is showing.
	 */
	public static Window getForemostWindow() {
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null && active.isShowing()) {
			return active;
		}
		Window[] windows = Window.getWindows();
		Window fallback = null;
		// Walks Window.getWindows from its end. The first showing frame or dialog is returned at
		// once, while the first showing window of another kind is kept only as a fallback.
		for (int i = windows.length - 1; i >= 0; i--) {
			if (!windows[i].isShowing()) {
				continue;
			}
			if (windows[i] instanceof java.awt.Frame || windows[i] instanceof Dialog) {
				return windows[i];
			}
			if (fallback == null) {
				fallback = windows[i];
			}
		}
		return fallback;
	}

	/**
	 * Called just before a dialog is shown: closes any open menu or popup menu, so it does not
	 * stay on screen over (or under) the dialog.
	 */
	public static void preparingDialog() {
		Runnable closeMenus = new Runnable() {
			public void run() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		};
		// Swing menu state belongs to the event thread. When called from another thread the menus
		// close later, so they may still be open when this method returns.
		if (SwingUtilities.isEventDispatchThread()) {
			closeMenus.run();
		} else {
			SwingUtilities.invokeLater(closeMenus);
		}
	}

	/**
	 * @return whether a modal dialog of the given class (or a subclass) is showing.
	 */
	public static boolean isModalDialogShowing(Class<? extends Dialog> dialogClass) {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			// The cast holds because dialogClass.isInstance has already matched a Dialog subclass.
			if (dialogClass.isInstance(windows[i]) && windows[i].isShowing() && ((Dialog) windows[i]).isModal()) {
				return true;
			}
		}
		return false;
	}
}
