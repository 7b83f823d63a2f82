/*
 * Callback for locations chosen in a list, told whether the choice came from a single click, a
 * double click or a key press.
 */
package com.t4l.io.location;

/**
 * Hears when the user chooses locations in a list (to open them, for example).
 */
public interface IOLocationListListener {

	/** How the user chose the locations. */
	public static enum ListSelectionType {
		SINGLE_CLICK, DOUBLE_CLICK, KEY_PRESS
	}

	/** @return whether the choice was acted on. */
	public boolean locationChosen(IOLocation[] locations, ListSelectionType listSelectType);
}
