/*
 * Names a way a transition can run by a strings key, and provides constants for the common
 * directions. Two options are equal exactly when their keys are equal, so an option read back by
 * serialization matches the constant it was saved from even though it is a different object.
 * getLocalizedName shows the key itself when Strings.Get finds no text for it.
 */
package com.t4l.transition;

import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * A way a transition can run (a direction, in or out ...), named by a strings key such as
 * "bricTransitions.options.left".
 */
public class TransitionOption implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final TransitionOption LEFT = new TransitionOption("bricTransitions.options.left");
	public static final TransitionOption RIGHT = new TransitionOption("bricTransitions.options.right");
	public static final TransitionOption UP = new TransitionOption("bricTransitions.options.up");
	public static final TransitionOption DOWN = new TransitionOption("bricTransitions.options.down");
	public static final TransitionOption IN = new TransitionOption("bricTransitions.options.in");
	public static final TransitionOption OUT = new TransitionOption("bricTransitions.options.out");
	public static final TransitionOption HORIZONTAL = new TransitionOption("bricTransitions.options.horizontal");
	public static final TransitionOption VERTICAL = new TransitionOption("bricTransitions.options.vertical");

	private final String key;

	public TransitionOption(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getLocalizedName() {
		String s = Strings.Get(key);
		return s == null ? key : s;
	}

	public boolean equals(Object obj) {
		// The key must not be null, since equals and hashCode both dereference it.
		return obj instanceof TransitionOption && ((TransitionOption) obj).key.equals(key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return key;
	}
}
