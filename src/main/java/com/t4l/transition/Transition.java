/*
 * An immutable value naming one kind of transition by its key, with its preview progress and its
 * ordered options. The key also works as the stored name and as the strings lookup for the display
 * name, and equality depends on the key alone. getOption matches both full option keys and the
 * last key part used by older documents.
 */
package com.t4l.transition;

import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * A kind of transition between two pictures. Its key is a strings key and also the name that
 * documents store; its options (possibly none) tell how it runs, for example which way a wipe
 * moves.
 */
public class Transition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final float previewProgress;
	private final TransitionOption[] options;

	public Transition(String key, float previewProgress, TransitionOption... options) {
		this.key = key;
		this.previewProgress = previewProgress;
		// The varargs array is kept as passed; getOptions hands out clones, so its callers cannot
		// change it.
		this.options = options;
	}

	public String getKey() {
		return key;
	}

	/** The name documents store: the same as the key. */
	public String getName() {
		return key;
	}

	public String getLocalizedName() {
		String s = Strings.Get(key);
		// A key without a translation is shown as the key itself.
		return s == null ? key : s;
	}

	/** The progress (0 to 1) at which a still preview shows this transition best. */
	public float getPreviewProgress() {
		return previewProgress;
	}

	public TransitionOption[] getOptions() {
		return options.clone();
	}

	/** The option used when none is chosen: the first, or null if this transition has none. */
	public TransitionOption getDefaultOption() {
		return options.length == 0 ? null : options[0];
	}

	/** The option with the given key (or, for older documents, the given last key part), or null. */
	public TransitionOption getOption(String name) {
		if (name == null)
			return null;
		for (TransitionOption o : options) {
			// Without a dot, lastIndexOf gives -1, so the whole key is compared. An option whose
			// key ends in ".left" matches both its full key and "LEFT".
			if (o.getKey().equals(name) || o.getKey().substring(o.getKey().lastIndexOf('.') + 1).equalsIgnoreCase(name))
				return o;
		}
		return null;
	}

	public boolean equals(Object obj) {
		// Only the key counts, so transitions with the same key but different options or preview
		// progress are equal.
		return obj instanceof Transition && ((Transition) obj).key.equals(key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return "Transition[" + key + "]";
	}
}
