/*
 * Loads the spell-check word list once: initialize runs load on a daemon thread or on the caller's
 * thread. load reads the file line by line and logs the file and its word count to standard
 * output.
 */
package com.t4l.spell;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The spell checker. Its words come from an English word list of one word a line: the system's
 * "/usr/share/dict/words" (Debian's wamerican package), or the file the system property
 * "t4l.spell.words" names. Loading the list prints how many words it holds.
 */
public class SpellCheck {

	/** The word list. */
	public static final File WORD_LIST = new File(System.getProperty("t4l.spell.words", "/usr/share/dict/words"));

	/**
	 * Set before loading starts, so a second call made while a background load runs returns at
	 * once; guarded by the synchronized initialize.
	 */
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
				load();
			}
		};
		if (inBackground) {
			Thread thread = new Thread(load, "SpellCheck");
			// A daemon thread does not keep the JVM running if the load is still going at exit.
			thread.setDaemon(true);
			thread.start();
		} else {
			load.run();
		}
	}

	private static void load() {
		Set<String> set = new HashSet<String>();
		// With no list file, only "none" is printed and nothing is read.
		if (!WORD_LIST.isFile()) {
			System.out.println("Spell Checker Dictionary: none");
			return;
		}
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(WORD_LIST), "UTF-8"));
			try {
				for (String s = r.readLine(); s != null; s = r.readLine()) {
					// Blank lines are skipped; words are trimmed and lower-cased with the English
					// locale, so the default locale's case rules do not apply.
					if (s.trim().length() > 0)
						set.add(s.trim().toLowerCase(Locale.ENGLISH));
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			// A read error is reported and the count of words read before it is still printed.
			ErrorManager.println(e);
		}
		System.out.println("Spell Checker Dictionary: " + WORD_LIST + ", " + set.size() + " words (en_US)");
	}
}
