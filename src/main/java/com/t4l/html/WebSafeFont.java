/*
 * Maps font names to a fixed table of web-safe fonts and turns each entry into a Font this system
 * can draw. getWebSafeFont compares names after strip removes spaces, dashes, case and an MT or MS
 * suffix. It checks the table's own names before any alias. getFont builds the set of installed
 * font families on its first call and shares that set with every instance afterwards.
 */
package com.t4l.html;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A font that web browsers everywhere have, with the names of the fonts that stand for it on
 * systems that lack it (Helvetica or Liberation Sans for Arial, ...).
 */
public class WebSafeFont {
	/**
	 * Table order is the order getWebSafeFontList returns. Within each entry, the aliases are
	 * tried in order by getFont, so earlier ones are preferred.
	 */
	private static final WebSafeFont[] FONTS = {
			new WebSafeFont("Arial", "Helvetica", "Liberation Sans", "Arimo", "Nimbus Sans", "SansSerif"),
			new WebSafeFont("Arial Black", "Helvetica Black"),
			new WebSafeFont("Comic Sans MS", "Comic Sans", "Comic Neue"),
			new WebSafeFont("Courier New", "Courier", "Liberation Mono", "Cousine", "Nimbus Mono PS", "Monospaced"),
			new WebSafeFont("Georgia", "Gelasio"),
			new WebSafeFont("Impact", "Anton"),
			new WebSafeFont("Times New Roman", "Times", "Liberation Serif", "Tinos", "Nimbus Roman", "Serif"),
			new WebSafeFont("Trebuchet MS", "Trebuchet"),
			new WebSafeFont("Verdana", "DejaVu Sans", "Bitstream Vera Sans") };

	/**
	 * Filled on the first call to getFont while the class lock is held.
	 */
	private static Set<String> localFamilies;

	private final String name;
	private final String[] aliases;

	private WebSafeFont(String name, String... aliases) {
		this.name = name;
		this.aliases = aliases;
	}

	/** The names of the web-safe fonts. */
	public static String[] getWebSafeFontList() {
		String[] list = new String[FONTS.length];
		for (int i = 0; i < FONTS.length; i++)
			list[i] = FONTS[i].name;
		return list;
	}

	/**
	 * The web-safe font of a name: the font itself or one it stands for, ignoring case, spaces,
	 * dashes and a trailing "MT" or "MS" ("ArialMT", "comic sans"); null if none.
	 */
	public static WebSafeFont getWebSafeFont(String fontName) {
		if (fontName == null)
			return null;
		String s = strip(fontName);
		// All primary names are checked before any alias, so a name that is one font's primary and
		// another font's alias resolves to the primary.
		for (WebSafeFont f : FONTS) {
			if (strip(f.name).equals(s))
				return f;
		}
		for (WebSafeFont f : FONTS) {
			for (String alias : f.aliases) {
				if (strip(alias).equals(s))
					return f;
			}
		}
		return null;
	}

	private static String strip(String s) {
		// Both sides go through this, so "Comic Sans MS" and "comic-sans" both become "comicsans".
		// MT is removed before MS, so a name ending in "MSMT" loses both suffixes.
		s = s.replace(" ", "").replace("-", "").toLowerCase();
		if (s.endsWith("mt"))
			s = s.substring(0, s.length() - 2);
		if (s.endsWith("ms"))
			s = s.substring(0, s.length() - 2);
		return s;
	}

	/** The web-safe name, as HTML names it. */
	public String getFontName() {
		return name;
	}

	/**
	 * A plain 12 point font for this one: the font itself if this system has it, else the first
	 * stand-in it has, else a font of the web-safe name (which Java maps to a logical font).
	 */
	public Font getFont() {
		synchronized (WebSafeFont.class) {
			if (localFamilies == null) {
				localFamilies = new HashSet<String>(Arrays.asList(
						GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
			}
		}
		if (localFamilies.contains(name))
			return new Font(name, Font.PLAIN, 12);
		for (String alias : aliases) {
			if (localFamilies.contains(alias))
				return new Font(alias, Font.PLAIN, 12);
		}
		// With neither the font nor any alias installed, Java substitutes a font of its own for
		// the unknown name.
		return new Font(name, Font.PLAIN, 12);
	}

	public String toString() {
		return name;
	}
}
