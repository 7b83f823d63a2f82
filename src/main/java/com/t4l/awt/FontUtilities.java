package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.WebSafeFont;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SplashScreen;
import com.t4l.text.BasicElement;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * General utility for working with fonts.
 */
public class FontUtilities {

	/**
	 * Cached default font, built on the first call after the font list exists.
	 * setDefaultFont(null) clears it so the next call recomputes it.
	 */
	private static Font _defaultFont = null;

	/**
	 * Returns the user's default font.
	 *
	 * @return The user's default font.
	 */
	public static Font defaultFont() {
		if (_defaultFont != null) {
			return _defaultFont;
		}

		// The font list is only null before initFonts has run. This Arial 24 fallback is not
		// cached, so a later call can still choose from the real list.
		if (fontList == null) {
			if (Debugger.isDebugging()) {
				System.err.println("FontUtilities.defaultFont() was called prior to initializing fonts.");
			}
			return new Font("Arial", Font.PLAIN, 24);
		}

		String prefFont = "Arial";
		// On Linux the look-and-feel label font family takes the place of Arial as the preferred
		// name.
		if (OSTricks.usingLinux) {
			Font tf = UIManager.getFont("Label.font");
			if (tf != null) {
				prefFont = tf.getFamily();
			}
		}

		// This is a substring match over the sorted list, so the first hit wins. "Arial" sorts
		// before "Arial Black", so the exact family is chosen whenever it is present.
		for (int i = 0; i < fontList.length; i++) {
			if (fontList[i].indexOf(prefFont) != -1) {
				_defaultFont = new Font(fontList[i], Font.PLAIN, 24);
				return _defaultFont;
			}
		}

		// The second pass also uses a substring match. The logical "SansSerif" family never
		// appears here because initFonts drops it.
		prefFont = "Sans-Serif";
		for (int i = 0; i < fontList.length; i++) {
			if (fontList[i].indexOf(prefFont) != -1) {
				_defaultFont = new Font(fontList[i], Font.PLAIN, 24);
				return _defaultFont;
			}
		}

		// Okay, I can't find any of the fonts, so just pick the first.
		_defaultFont = new Font(fontList[0], Font.PLAIN, 24);
		return _defaultFont;
	}

	/**
	 * Sets the global default font.
	 *
	 * @param font The new default font.
	 */
	public static void setDefaultFont(Font font) {
		_defaultFont = font;
	}

	/** Restricts allowed fonts to websafe fonts if true. */
	public static boolean RESTRICT_TO_WEBSAFE_FONTS = false;

	/**
	 * Returns all the fonts that are available on the system.
	 *
	 * @return All the available fonts.
	 */
	public static String[] getAllFonts() {
		initFonts(null, null, null);
		return fontList;
	}

	/**
	 * Stays null until initFonts or initWebSafeFonts fills it. Once set it is never rebuilt, so
	 * later calls only fill the widgets.
	 */
	static String[] fontList = null;

	/**
	 * Initializes the systems fonts.
	 *
	 * @param fontChoice JComboBox with the font
	 * @param menu JMenu
	 * @param menuListener An ItemListener
	 */
	public static void initFonts(JComboBox fontChoice, JMenu menu, ItemListener menuListener) {
		// The web-safe branch fills fontList and the widgets itself, so nothing below runs.
		if (RESTRICT_TO_WEBSAFE_FONTS) {
			initWebSafeFonts(fontChoice, menu, menuListener);
			return;
		}

		SplashScreen.setDisplayText(Strings.Get("FontChooser.AddingFontMessage"));

		long startTime = System.currentTimeMillis();

		if (fontList == null) {
			// Get the names of the fonts.
			String[] javaFonts = new String[] { "Serif", "SansSerif", "Monospaced",
					"Dialog", "DialogInput", "Default" };

			String list[] = null;
			try {
				list = GraphicsEnvironment.getLocalGraphicsEnvironment().
						getAvailableFontFamilyNames();
			} catch (Throwable e) {
				ErrorManager.println(e);
				list = new String[] { "Arial", "Comic Sans", "Georgia", "Times New Roman", "Trebuchet", "Verdana" };
			}
			// Sorting fixes the order that defaultFont's first-match search and the widget indexes
			// depend on.
			Arrays.sort(list);

			if (PreferenceManager.roaming.getBoolean("fontDebugInfo", false)) {
				System.out.println("~~~ Listing " + list.length + " fonts:");
				for (int a = 0; a < list.length; a++) {
					System.out.println((a + 1) + ": \"" + list[a] + "\"");
				}
			}

			Vector<String> vector = new Vector<String>();
			for (int a = 0; a < list.length; a++) {
				String fontName = list[a];
				// Java's logical font families are removed case-insensitively, so "serif" is
				// dropped as well as "Serif".
				for (int b = 0; b < javaFonts.length; b++) {
					if (fontName != null && fontName.equalsIgnoreCase(javaFonts[b])) {
						fontName = null;
					}
				}

				// Add the font name to the new list, as long as it is not empty and
				// doesn't start with #.
				if (fontName != null && fontName.length() > 0 && !fontName.startsWith("#")) {
					vector.add (fontName);
					SplashScreen.setDisplayText(Strings.Get("FontChooser.AddingFontMessage") + " - " + fontName);
				}
			}

			SplashScreen.setDisplayText("");

			if (Debugger.isDebugging()) {
				System.err.println("Cached fonts (" + (System.currentTimeMillis() - startTime) + " ms)");
			}
			startTime = System.currentTimeMillis();
			fontList = (String[]) vector.toArray(new String[vector.size()]);

			// Each font is rendered offscreen and a line is printed after each one. A font that
			// throws while rendering is therefore the one after the last "Successfully rendered"
			// line.
			if (PreferenceManager.roaming.getBoolean("fontDebugInfo", false)) {
				System.out.println("~~~ Testing each font separately:");
				JLabel label = new JLabel();
				BufferedImage bi = new BufferedImage(500, 30, BufferedImage.TYPE_INT_ARGB);
				for (int a = 0; a < list.length; a++) {
					Font font = findFont(list[a]).deriveFont(Font.PLAIN, 20f);
					label.setText(list[a]);
					label.setLocation(0, 20);
					label.setFont(font);
					label.setSize(label.getPreferredSize());
					Graphics2D g = bi.createGraphics();
					// Clearing wipes the previous font's pixels. SrcOver then restores normal
					// drawing.
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
					g.setComposite(AlphaComposite.SrcOver);
					label.paint(g);
					g.setFont(font);
					for (char b = 'a'; b < 'z'; b++) {
						g.drawString(Character.toString(b), 5, 20);
					}
					g.dispose();
					System.out.println("\tSuccessfully rendered: " + list[a]);
				}
			}
		}

		// This must run after fontList is set, so that defaultFont picks from the list rather than
		// returning the uncached Arial fallback.
		String defaultFontName = defaultFont().getFamily();
		// The combo box is filled only while it is empty, so repeated calls do not duplicate its
		// items.
		boolean addToComboBox = (fontChoice != null && fontChoice.getItemCount() == 0);

		for (int a = 0; a < fontList.length; a++) {
			String name = fontList[a];
			if (menu != null) {
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				if (menuListener != null) {
					menuItem.addItemListener(menuListener);
				}
				if (defaultFontName.equals(name)) {
					menuItem.setState(true);
				}
			}
			if (fontChoice != null) {
				if (addToComboBox) {
					fontChoice.addItem(name);
				}
				if (defaultFontName.equals(name)) {
					// The index matches the combo box only if its items are in fontList order, as
					// they are when this call added them.
					fontChoice.setSelectedIndex(a);
				}
			}
		}

		SplashScreen.setDisplayText("");
	}

	/**
	 * Initializes the webSafe fonts.
	 *
	 * @param fontChoice JComboBox
	 * @param menu JMenu
	 * @param menuListener An ItemListener
	 */
	private static void initWebSafeFonts(JComboBox fontChoice, JMenu menu, ItemListener menuListener) {
		usingWebSafeFonts = true;
		SplashScreen.setDisplayText(Strings.Get("FontChooser.AddingWebSafeFonts"));

		if (fontList == null) {
			fontList = WebSafeFont.getWebSafeFontList();

			// If the default font is not WebSafe, then set the default font to the
			// equivalent WebSafe font.
			Font f = defaultFont();
			// The family name is tried first, then the font's logical name.
			WebSafeFont wf = WebSafeFont.getWebSafeFont(f.getFamily());
			if (wf == null) {
				wf = WebSafeFont.getWebSafeFont(f.getName());
			}
			if (wf != null) {
				// The web-safe replacement keeps the old point size, including any fraction,
				// through deriveFont(float).
				setDefaultFont(wf.getFont().deriveFont(f.getSize2D()));
			}
		}

		String defaultFontName = defaultFont().getFamily();
		boolean addToComboBox = (fontChoice != null && fontChoice.getItemCount() == 0);

		for (int a = 0; a < fontList.length; a++) {
			String name = fontList[a];
			if (menu != null) {
				JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(name);
				menu.add(menuItem);
				if (menuListener != null) {
					menuItem.addItemListener(menuListener);
				}
				if (defaultFontName.equals(name)) {
					menuItem.setState(true);
				}
			}
			if (fontChoice != null) {
				if (addToComboBox) {
					fontChoice.addItem(name);
				}
				if (defaultFontName.equals(name)) {
					fontChoice.setSelectedIndex(a);
				}
			}
		}

		SplashScreen.setDisplayText("");
	}

	/** True if we are restricting this application to WebSafe fonts. */
	public static boolean usingWebSafeFonts = false;

	/**
	 * Given the name of a font, returns the name of the matching WebSafe
	 * font when WebSafe fonts are in use.
	 *
	 * @param name The name of the font that possibly needs to be
	 * translated
	 * @return The name of the WebSafe font, or the parameter passed in
	 * if there is no translation.
	 */
	public static String translateFontName(String name) {

		// Names are translated only after initWebSafeFonts has switched this flag on.
		if (!usingWebSafeFonts) {
			return name;
		}

		WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
		if (wsf != null) {
			name = wsf.getFontName();
		}
		return name;
	}

	/** Members for checking italic and bold. */
	private static Hashtable<String, Boolean> italicTable, boldTable;
	private static FontRenderContext frc;

	/**
	 * Returns whether the Italic style is supported for the given font.
	 *
	 * @param font The font to be tested.
	 * @return True if the Italic style is supported for the given font.
	 */
	public static boolean isItalicSupported(Font font) {
		// Style support is tested only on the Mac; every other platform reports true.
		if (OSTricks.usingMac) {
			if (italicTable == null) {
				italicTable = new Hashtable<String, Boolean>();
			}
			// Results are cached by family, but the test uses the font name, so the first font
			// seen in a family decides the result for the whole family.
			String key = font.getFamily();
			Boolean b = (Boolean) italicTable.get(key);
			if (b != null) {
				return b.booleanValue();
			}

			// Determine if the font name differs between plain and italic.
			b = new Boolean(hasItalic(font.getName()));

			// Save it in a table for future reference.
			italicTable.put(key, b);

			// Return the result.
			return b.booleanValue();
		}

		return true;
	}

	/**
	 * Returns whether the Bold style is supported for the given font.
	 *
	 * @param font The font to be tested.
	 * @return True if the Bold style is supported for the given font.
	 */
	public static boolean isBoldSupported(Font font) {

		if (OSTricks.usingMac) {
			if (boldTable == null) {
				boldTable = new Hashtable<String, Boolean>();
			}
			if (frc == null) {
				frc = new FontRenderContext(new AffineTransform(), true, true);
			}

			// See if the result for this font has already been computed.
			String key = font.getFamily();
			Boolean b = (Boolean) boldTable.get(key);
			if (b != null) {
				return b.booleanValue();
			}

			// The result has not been computed.  Determine if the Bold style is supported.
			b = new Boolean(hasBold(font.getName()));

			// Store the value in the hashtable for quick future lookup.
			boldTable.put(key, b);

			// Return the result.
			return b.booleanValue();
		}

		return true;
	}

	/**
	 * Determines if a font can represent the bold style correctly.
	 *
	 * @param fontSpec The font specification in the form <family>-<style>-<size>.
	 * @return True if the font can represent the bold style correctly.
	 */
	private static boolean hasBold(String fontSpec) {

		Font baseFont = Font.decode(fontSpec).deriveFont(Font.PLAIN);
		String fontName = baseFont.getFontName();
		// If asking for bold still yields the same face name, no bold face exists for this font.
		if (fontName.equals(baseFont.deriveFont(Font.BOLD).getFontName())) {
			return false;
		}
		return true;
	}

	/**
	 * Determines if a font can represent the italic style correctly.
	 *
	 * @param fontSpec The font specification in the form <family>-<style>-<size>.
	 * @return True if the font can represent the italic style correctly.
	 */
	private static boolean hasItalic(String fontSpec) {

		Font baseFont = Font.decode(fontSpec).deriveFont(Font.PLAIN);
		String fontName = baseFont.getFontName();
		if (fontName.equals(baseFont.deriveFont(Font.ITALIC).getFontName())) {
			return false;
		}
		return true;
	}

	/**
	 * Given a Font, returns that font if it's web-safe.  Otherwise, it returns
	 * Arial of the same style and size.
	 *
	 * @param f The font to be checked.
	 * @return The given font or an Arial font if the given font is not web-safe.
	 */
	public static Font makeWebSafe(Font f) {
		if (isWebSafe(f)) {
			return f;
		} else {
			// getSize is an integer point size, so a fractional size such as 10.5 becomes 10.
			return new Font("Arial", f.getStyle(), f.getSize());
		}
	}

	/**
	 * Returns true if the specified font is WebSafe, false otherwise.
	 *
	 * @param f The font to be checked.
	 * @return True if the selected font is WebSafe.
	 */
	public static boolean isWebSafe(Font f) {
		String name = f.getFamily();
		name = stripNamingConventions(name);

		String[] fonts = FontList.websafeFontList.getFonts();
		for (int i = 0; i < fonts.length; i++) {
			if (stripNamingConventions(fonts[i]).equals(name)) {
				return true;
			}
		}

		System.err.println("makeWebSafe could not validate " + name);
		return false;
	}

	/**
	 * Strips WebSafe fonts of their naming differences by removing
	 * spaces, dashes and a trailing "MT" or "MS", and converting to lower-case.
	 *
	 * @param name The name to strip of naming conventions.
	 * @return The given name stripped of naming conventions.
	 */
	private static String stripNamingConventions(String name) {
		// For example, "Arial MT" becomes "arial" and "Trebuchet MS" becomes "trebuchet". MT is
		// removed before MS, so a name ending "MSMT" loses both suffixes.
		name = MiscIO.replaceText(name, " ", "");
		name = MiscIO.replaceText(name, "-", "");
		if (name.endsWith("MT")) {
			name = name.substring(0, name.length() - 2);
		}
		if (name.endsWith("MS")) {
			name = name.substring(0, name.length() - 2);
		}
		name = name.toLowerCase();
		return name;
	}

	/**
	 * Removes the family name from the font's name, if the name contains it,
	 * and returns the remaining text before and after it joined by a space.
	 *
	 * @param myFont The font to strip the name of.
	 * @return The stripped name, or the font's name if it does not contain the family.
	 */
	public static String stripFontName(Font myFont) {

		String family = myFont.getFamily();
		String name = myFont.getName();

		String s1 = family.toUpperCase();
		String s2 = name.toUpperCase();

		// Compare case-insensitively by converting to uppers first.
		if (s2.indexOf(s1) != -1) {
			// For example, family "Arial" and name "Arial Bold Italic" give "Bold Italic". A name
			// equal to its family gives an empty string.
			String s3 = name.substring(0, s2.indexOf(s1));
			String s4 = name.substring(s2.indexOf(s1) + s1.length());
			return (s3.trim() + " " + s4.trim()).trim();
		}

		// The suggestion must be the name itself.
		return name;
	}

	/** Cache of fonts already found by name. */
	private static Hashtable<String, Font> foundTable = new Hashtable<String, Font>();
	/**
	 * Loaded once on the first findFont call and never refreshed. foundTable caches misses as well
	 * as hits, keyed by the name as passed in.
	 */
	private static Font[] allFonts;

	/**
	 * Given a String, finds the font that you probably want.
	 *
	 * @param name The name of the font.
	 * @return The found font.
	 */
	public static Font findFont(String name) {

		return findFont(name, false);
	}

	public static Font findFont(String name, boolean includeFeedback) {

		if (allFonts == null) {
			allFonts  = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			// The font listing is printed only when the fonts are first loaded.
			for (int i = 0; i < allFonts.length && includeFeedback; i++) {
				System.out.println(allFonts[i].getName() + "    " + allFonts[i].getFontName() + "    " + allFonts[i].getFamily());
			}
		}

		// Check to see if we can quickly find the font.
		String s = name.toLowerCase().replace(" ", "");
		// This check runs before the cache lookup, so every Patrick Hand variant shares the "Comic
		// Sans" cache entry.
		if (s.startsWith("patrickhand")) {
			// Substitute Comic Sans for Patrick Hand fonts.
			name = "Comic Sans";
		}

		Font f = (Font) foundTable.get(name);
		if (f != null) {
			return f;
		}

		// At this point, we need to search for the font.  Make a copy of the name for finding
		// a default font if one can not be found here (and to use as a hashkey in a hashtable).
		String originalName = name;
		Vector<Font> rightFamily = new Vector<Font>();
		Vector<Font> plainPossibilities = new Vector<Font>();
		Vector<Font> otherPossibilities = new Vector<Font>();
		int distance, fontNameDistance, familyDistance;
		int lowestDistanceIndex = Integer.MAX_VALUE, lowestDistanceScore = Integer.MAX_VALUE, score;

		// Matching is done on stripped names, so "Times New Roman" is compared as "timesnewroman".
		name = strip(name);

		for (int a = 0; a < allFonts.length; a++) {
			try { // Fonts whose names can not be read are skipped.
				String fontName = strip(allFonts[a].getName());
				String fontFontName = strip(allFonts[a].getFontName());
				String fontFamily = strip(allFonts[a].getFamily());
				if (fontFamily.equals(name)) {
					// Exact family found.  This is preferable if it is plain.
					if (includeFeedback) {
						System.out.println(originalName + " exactly matched " + allFonts[a].getName() + "    " + allFonts[a].getFontName() + "     " + allFonts[a].getFamily());
					}
					// The first plain font with an exact family match is returned at once. Styled
					// faces of that family are kept in allFonts order as the next choice.
					if ((fontName.indexOf("bold") == -1) && (fontName.indexOf("italic") == -1) && (fontName.indexOf("oblique") == -1) && (fontName.indexOf("condensed") == -1)) {
						foundTable.put(originalName, allFonts[a]);
						return allFonts[a];
					} else {
						rightFamily.add(allFonts[a]);
					}
				} else {
					// This is a weak match: the stripped request appears anywhere in the font's
					// family, name or face name.
					if ((fontFamily.indexOf(name) != -1) || (fontName.indexOf(name) != -1) || (fontFontName.indexOf(name) != -1)) {
						if (includeFeedback) {
							System.out.println(originalName + " weakly matched " + allFonts[a].getName() + "    " + allFonts[a].getFontName() + "     " + allFonts[a].getFamily());
						}
						if ((fontName.indexOf("bold") == -1) && (fontName.indexOf("italic") == -1) && (fontName.indexOf("oblique") == -1) && (fontName.indexOf("condensed") == -1)) {
							plainPossibilities.add(allFonts[a]);
						} else {
							otherPossibilities.add(allFonts[a]);
						}
					}

					// Determine the distance.  The closer the better.
					distance = StringSearch.getLevenshteinDistance(name, fontName);
					fontNameDistance = StringSearch.getLevenshteinDistance(name, fontFontName);
					familyDistance = StringSearch.getLevenshteinDistance(name, fontFamily);
					// The score is the worst of the three distances, and lower is better. It is
					// only reported in the feedback output.
					score = Math.max(Math.max(distance, fontNameDistance), familyDistance);
					if (score < lowestDistanceScore) {
						lowestDistanceScore = score;
						lowestDistanceIndex = a;
					}
				}
			} catch (NullPointerException e) {
				// Fail quietly
			}
		}

		// The preference order is: exact family, then plain weak match, then styled weak match,
		// and finally a new Font built from the name.
		if (rightFamily.size() > 0) {
			foundTable.put(originalName, rightFamily.elementAt(0));
			return (Font) rightFamily.elementAt(0);
		}

		if (plainPossibilities.size() > 0) {
			foundTable.put(originalName, plainPossibilities.elementAt(0));
			return (Font) plainPossibilities.elementAt(0);
		}

		if (otherPossibilities.size() > 0) {
			foundTable.put(originalName, otherPossibilities.elementAt(0));
			return (Font) otherPossibilities.elementAt(0);
		}

		// Report the scored font, if one was found.
		if (lowestDistanceScore < Integer.MAX_VALUE) {
			Font scoredFont = (Font) allFonts[lowestDistanceIndex];
			if (includeFeedback) {
				System.err.println("FontUtilities scored font for \"" + name + "\" with \"" +
						scoredFont.getFontName() + "\" with score " + lowestDistanceScore);
			}
		}

		// If none could be found, use the default.
		if (includeFeedback) {
			System.err.println("FontUtilities found no match for the font \"" + name + "\"");
		}

		// A Font made from an unknown name falls back to Java's default face. It is cached so that
		// the search is not repeated.
		f = new Font(originalName, Font.PLAIN, 14);
		foundTable.put(originalName, f);
		return f;
	}

	/**
	 * Strips a string of whitespace and -'s, and converts to all lower-case.
	 *
	 * @param s The string to be stripped.
	 * @return The stripped string.
	 */
	public static String strip(String s) {

		// For example, "Sans-Serif Bold" becomes "sansserifbold".
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			if (!Character.isWhitespace(c) && (c != '-')) {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the attribute set for the given font.
	 *
	 * @param font The font with the attributes.
	 * @return The attribute set for the given font.
	 */
	public static AttributeSet getAttributeSet(Font font) {

		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(BasicElement.FontFamily, font.getFamily());
		set.addAttribute(BasicElement.FontSize, new Integer(font.getSize()));
		set.addAttribute(BasicElement.Bold, new Boolean(font.isBold()));
		set.addAttribute(BasicElement.Italic, new Boolean(font.isItalic()));
		set.addAttribute(BasicElement.Transform, font.getTransform());
		return set;
	}

	/**
	 * A test of equality that can ignore transient properties (such as
	 * misspelling markers and link colouring or underlining).  String
	 * values are compared case-insensitively, skipping spaces.
	 *
	 * @param set1 The first attribute set to test.
	 * @param set2 The second attribute set to test.
	 * @param ignoreTransientProperties True to ignore transient properties,
	 * such as whether or not a misspelled word is currently an error.
	 * @return True if the two sets are equivalent.
	 */
	public static boolean attributesEquals(AttributeSet set1, AttributeSet set2, boolean ignoreTransientProperties) {

		// When transient properties are ignored, only set1's keys are examined, so keys present
		// only in set2 do not count as a difference.
		if ((set1.getAttributeCount() != set2.getAttributeCount()) && (ignoreTransientProperties == false)) {
			return false;
		}

		Enumeration<?> names = set1.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();

			boolean ignore = false;
			if (ignoreTransientProperties) {
				if (key.equals(BasicElement.Misspelling) || key.equals(BasicElement.MisspellingStart) || key.equals(BasicElement.MisspellingEnd)) {
					ignore = true;
				} else if (key.equals(BasicElement.Foreground) && BasicElement.containsLinkForeground(set1) && BasicElement.containsLinkForeground(set2)) {
					ignore = true;
				} else if (key.equals(BasicElement.Underline) && BasicElement.containsLinkUnderline(set1) && BasicElement.containsLinkUnderline(set2)) {
					ignore = true;
				}
			}

			if (!ignore) {
				Object v1 = set1.getAttribute(key);
				Object v2 = set2.getAttribute(key);
				if (v2 == null) {
					return false;
				} else if ((v1 instanceof String) && (v2 instanceof String)) {
					String s1 = ((String) v1).toLowerCase();
					String s2 = ((String) v2).toLowerCase();
					if (!s1.equals(s2)) {
						// Compare again, skipping spaces.
						int len2 = s2.length();
						int len1 = s1.length();
						// If exactly one string is empty, the sets are unequal even when the other
						// string contains only spaces.
						if (((len1 != 0) && (len2 != 0)) || (len1 == len2)) {
							int index1 = 0;
							int index2 = 0;
							char[] chars1 = s1.toCharArray();
							char[] chars2 = s2.toCharArray();
							// Each non-space character of s1 is matched to the next non-space
							// character of s2. For example, "times new roman" equals
							// "timesnewroman".
							while (index1 < len1)  {
								char char1 = chars1[index1];
								if (char1 != ' ') {
									if (index2 >= len2) {
										return false;
									}
									char char2 = chars2[index2];
									while (char2 == ' ') {
										index2++;
										if (index2 >= len2) {
											return false;
										}
										char2 = chars2[index2];
									}
									if (char1 != char2) {
										return false;
									}
									index2++;
								}
								index1++;
							}
							while (index2 < len2) {
								if (chars2[index2] != ' ') {
									return false;
								}
								index2++;
							}
						} else {
							return false;
						}
					}
				} else {
					// Values that are not Strings are compared with equals.
					if (!v1.equals(v2)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Ensures that the given character will display in the given
	 * font.  It may have to be shifted into the private character
	 * area to do so.
	 *
	 * @param font The font to use when rendering.
	 * @param c The character to shift.
	 * @return The shifted character.
	 */
	public static char shiftChar(Font font, char c) {

		// If the given character displays in that font, use it.
		if (font.canDisplay(c)) {
			return c;
		}

		// Shift the font into the private character space.
		char shifted = (char) (c + 0xf000);
		if (font.canDisplay(shifted)) {
			return shifted;
		}

		// Nothing found.  Return the original character.
		return c;
	}

	/**
	 * Returns the given string with private codes where possible
	 * if they are necessary to display the text in the given font.
	 *
	 * @param font The font to be used for display.
	 * @param s The string to be shifted into the private region.
	 * @return The shifted string.
	 */
	public static String shiftString(Font font, String s) {

		// Don't do anything if the entire string can be shown.
		if (font.canDisplayUpTo(s) == -1) {
			return s;
		}

		// Load the string, transforming as best as possible.
		StringBuffer result = new StringBuffer();
		// Each char is shifted on its own, so the two halves of a surrogate pair are handled
		// separately.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			result.append(shiftChar(font, c));
		}

		return result.toString();
	}
}
