/*
 * Decides the small screen mode from the screen height, overridden by a roaming preference, and
 * relays changes of that preference to Swing ChangeListeners. The first addChangeListener call
 * made while a roaming store exists hooks one property listener onto that store. That listener
 * passes each change of the key on to every registered listener.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceManager;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The user interface preference: whether the small screen mode is on, in which toolbars and menus
 * leave out text and icons to fit. Unless the user chose, it is on for screens less than 800
 * pixels high.
 */
public class UIPreference {

	/** The roaming preference that holds the small screen mode ("true" or "false"). */
	public static final String SMALL_SCREEN_KEY = "UIPreference.smallScreen";

	/**
	 * Copy-on-write, so the relay can iterate while listeners are being added. The list also
	 * serves as the lock that guards listenedTo.
	 */
	private static final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
	private static PreferenceManager listenedTo;

	/** @return whether the small screen mode is on. */
	public static boolean isSmallScreen() {
		// A headless environment has no screen, so the default there is off. A screen 768 pixels
		// high defaults to on.
		boolean small = !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenSize().height < 800;
		PreferenceManager p = PreferenceManager.roaming;
		return p == null ? small : p.getBoolean(SMALL_SCREEN_KEY, small);
	}

	/** Adds a listener told when the small screen mode preference changes. */
	public static void addChangeListener(ChangeListener l) {
		listeners.add(l);
		synchronized (listeners) {
			PreferenceManager p = PreferenceManager.roaming;
			// A listener added before a roaming store exists is still kept, and is told of changes
			// once a later call hooks the store. Comparing with listenedTo keeps the same store
			// from being hooked twice.
			if (p == null || p == listenedTo)
				return;
			listenedTo = p;
			p.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if (SMALL_SCREEN_KEY.equals(evt.getPropertyName())) {
						ChangeEvent e = new ChangeEvent(UIPreference.class);
						for (ChangeListener listener : listeners)
							listener.stateChanged(e);
					}
				}
			});
		}
	}
}
