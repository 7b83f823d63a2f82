/*
 * Holds a list of font names, copied on the way in and out so callers cannot change it;
 * websafeFontList is built once from WebSafeFont.
 */
package com.t4l.awt;

import com.t4l.html.WebSafeFont;

/**
 * A named list of font names.
 */
public class FontList {
	/** The fonts web browsers everywhere have. */
	public static final FontList websafeFontList = new FontList(WebSafeFont.getWebSafeFontList());

	private final String[] fonts;

	public FontList(String[] fonts) {
		this.fonts = fonts.clone();
	}

	public String[] getFonts() {
		return fonts.clone();
	}
}
