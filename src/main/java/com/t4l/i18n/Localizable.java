package com.t4l.i18n;

import java.util.Locale;

/**
 * Something whose user-visible text can be looked up again, for example after the locale
 * changed.
 */
public interface Localizable {

	/**
	 * Looks up the text of this object again.
	 *
	 * @param locale the new locale, or <code>null</code> if it is not known.
	 */
	public void updateLocale(Locale locale);
}
