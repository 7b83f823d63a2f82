/*
 * Matches a name when it contains every typed word, lowercased, anywhere: "red car" matches
 * "Racing car, Red".
 */
package com.t4l.swing.library;

import java.util.Locale;

/**
 * A search of the library: the words typed, all of which a name must hold (ignoring case).
 */
public class LibraryQuery {
	private final String[] words;

	public LibraryQuery(String text) {
		// Text of only spaces trims to "" and splits into one empty word, which every name
		// contains, so it matches all.
		words = text.trim().toLowerCase(Locale.ENGLISH).split("\\s+");
	}

	/** Whether a name holds every word of the query. */
	public boolean matches(String name) {
		String s = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
		for (String w : words)
			if (!s.contains(w))
				return false;
		return true;
	}
}
