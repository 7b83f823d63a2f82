/*
 * Checks font lookup, web-safe substitution and font name translation. findFont must match a
 * family whatever its case, a leading space or hyphens in place of spaces, and it must give back
 * the very same Font object when asked again. The static usingWebSafeFonts flag switches
 * translateFontName from passing names through to mapping them, so it is reset in finally to leave
 * later tests unaffected.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class FontUtilitiesTest {
	@Test
	public void testFindsFontsAndMakesNamesWebSafe() {
		// a font asked for by its family in other case and spacing is found
		Font any = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()[0];
		Font found = FontUtilities.findFont(" " + any.getFamily().toUpperCase().replace(' ', '-'));
		assertEquals(FontUtilities.strip(any.getFamily()), FontUtilities.strip(found.getFamily()));
		// assertSame proves that a repeated lookup reuses the earlier result instead of building a
		// new font.
		assertSame(found, FontUtilities.findFont(" " + any.getFamily().toUpperCase().replace(' ', '-')));

		// An unknown family must fall back to Arial while keeping both its bold style and its size
		// of 17.
		Font odd = new Font("No Such Font Family", Font.BOLD, 17).deriveFont(Font.BOLD);
		Font safe = FontUtilities.makeWebSafe(odd);
		assertEquals("Arial", safe.getName());
		assertEquals(Font.BOLD, safe.getStyle());
		assertEquals(17, safe.getSize());

		assertEquals("Helvetica", FontUtilities.translateFontName("Helvetica"));
		FontUtilities.usingWebSafeFonts = true;
		try {
			assertEquals("Arial", FontUtilities.translateFontName("Helvetica"));
			assertEquals("Trebuchet MS", FontUtilities.translateFontName("trebuchet"));
			assertEquals("Comic Sans MS", FontUtilities.translateFontName("ComicSansMS"));
			assertEquals("Unknown", FontUtilities.translateFontName("Unknown"));
		} finally {
			FontUtilities.usingWebSafeFonts = false;
		}
	}
}
