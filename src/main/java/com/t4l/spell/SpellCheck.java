package com.t4l.spell;

import com.t4l.error.ErrorManager;
import com.t4l.util.StringSearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The spell checker. Its words come from an English word list of one word a line: the system's
 * "/usr/share/dict/words" (Debian's wamerican package), or the file the system property
 * "t4l.spell.words" names. Without a list it knows no words and finds no mistakes. Suggestions
 * are the listed words nearest a word ({@link StringSearch#getLevenshteinDistance(String, String)}).
 */
public class SpellCheck {

	/** The word list. */
	public static final File WORD_LIST = new File(System.getProperty("t4l.spell.words", "/usr/share/dict/words"));

	private static Set<String> words;
	private static boolean started;

	/** Loads the word list on a background thread. */
	public static void initialize() {
		initialize(true);
	}

	/**
	 * Loads the word list (calling it again does nothing).
	 *
	 * @param inBackground whether to load it on a background thread (else here).
	 */
	public static synchronized void initialize(boolean inBackground) {
		if (started)
			return;
		started = true;
		Runnable load = new Runnable() {
			public void run() {
				Set<String> set = load();
				synchronized (SpellCheck.class) {
					words = set;
				}
			}
		};
		if (inBackground) {
			Thread thread = new Thread(load, "SpellCheck");
			thread.setDaemon(true);
			thread.start();
		} else {
			load.run();
		}
	}

	private static Set<String> load() {
		Set<String> set = new HashSet<String>();
		if (!WORD_LIST.isFile()) {
			System.out.println("Spell Checker Dictionary: none");
			return set;
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(WORD_LIST), "UTF-8"));
			try {
				for (String s = r.readLine(); s != null; s = r.readLine()) {
					if (s.trim().length() > 0)
						set.add(s.trim().toLowerCase(Locale.ENGLISH));
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			ErrorManager.println(e);
		}
		System.out.println("Spell Checker Dictionary: " + WORD_LIST + ", " + set.size() + " words (en_US)");
		return set;
	}

	private static synchronized Set<String> getWords() {
		return words;
	}

	/**
	 * @return whether the word is spelled right: it is listed (in any case), it holds no letter,
	 *         or no word list is loaded.
	 */
	public static boolean isCorrect(String word) {
		Set<String> set = getWords();
		String s = word.toLowerCase(Locale.ENGLISH);
		return set == null || set.isEmpty() || set.contains(s) || !s.matches(".*\\p{L}.*");
	}

	/**
	 * @return at most <code>max</code> listed words at most two edits away from the word, nearest
	 *         first.
	 */
	public static List<String> getSuggestions(String word, int max) {
		final String s = word.toLowerCase(Locale.ENGLISH);
		List<String> found = new ArrayList<String>();
		Set<String> set = getWords();
		if (set != null) {
			for (String w : set) {
				if (Math.abs(w.length() - s.length()) <= 2 && StringSearch.getLevenshteinDistance(s, w) <= 2)
					found.add(w);
			}
		}
		Collections.sort(found, new Comparator<String>() {
			public int compare(String a, String b) {
				int d = StringSearch.getLevenshteinDistance(s, a) - StringSearch.getLevenshteinDistance(s, b);
				return d != 0 ? d : a.compareTo(b);
			}
		});
		return found.size() > max ? new ArrayList<String>(found.subList(0, max)) : found;
	}
}
