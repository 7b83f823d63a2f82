/*
 * Loads the application's text once into a Properties table and answers lookups with positional
 * placeholder substitution. Both the static Get and the instance get go through lookup, which
 * gives null for a missing or null key; only get turns that null into the key itself. The shared
 * instance is built lazily under the class lock. A missing or unreadable resource throws a
 * RuntimeException and leaves nothing cached, so each later call tries the read again.
 */
package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

/**
 * The user-visible text of the application, read from the properties file
 * <code>com/t4l/util/strings.properties</code> (UTF-8, plain English) on the class path.
 * <p>
 * A value may hold the placeholders <code>{0}</code>, <code>{1}</code>, ... which are replaced
 * by the arguments given to {@link #Get(String, Object...)} or {@link #get(String, Object...)}.
 * <p>
 * The static {@link #Get(String, Object...)} returns <code>null</code> for a key the file does
 * not hold, because callers test for optional variants of a key (for example
 * <code>key+"Tip"</code> or <code>key+"Menu"</code>) that way. The instance method
 * {@link #get(String, Object...)} of {@link #getDefaultStrings()} is the last fallback that
 * must always show something: for a missing key it returns the key itself.
 */
public class Strings {

	/** The resource holding the strings, relative to this class. */
	private static final String RESOURCE_NAME = "strings.properties";

	/**
	 * Set only by getDefaultStrings. It stays null while reading fails, so a failed read is
	 * retried on the next call.
	 */
	private static Strings defaultStrings;

	private final Properties properties;
	private final Locale locale;

	/**
	 * Reads a strings file.
	 *
	 * @param in the UTF-8 properties data to read; it is closed afterwards.
	 * @param locale the language the strings are written in.
	 */
	protected Strings(InputStream in, Locale locale) throws IOException {
		this.properties = new Properties();
		this.locale = locale;
		try {
			// The Reader overload of Properties.load is used because the InputStream overload
			// decodes bytes as ISO-8859-1, which would garble non-ASCII UTF-8 text.
			Reader r = new InputStreamReader(in, "UTF-8");
			properties.load(r);
		} finally {
			// The stream is closed even when load throws, so the caller must not use it
			// afterwards.
			in.close();
		}
	}

	/**
	 * @return the strings of the application, loaded once from
	 * <code>strings.properties</code>.
	 */
	public static synchronized Strings getDefaultStrings() {
		// The method is synchronized, so two first callers cannot both read the resource and
		// replace each other's instance.
		if (defaultStrings == null) {
			InputStream in = Strings.class.getResourceAsStream(RESOURCE_NAME);
			if (in == null) {
				throw new RuntimeException("The resource \"" + RESOURCE_NAME + "\" is missing.");
			}
			try {
				defaultStrings = new Strings(in, Locale.ENGLISH);
			} catch (IOException e) {
				RuntimeException e2 = new RuntimeException("The resource \"" + RESOURCE_NAME + "\" could not be read.");
				// initCause keeps the IOException as the cause, so the real read failure shows in
				// the stack trace.
				e2.initCause(e);
				throw e2;
			}
		}
		return defaultStrings;
	}

	/**
	 * Returns the localized text of a key.
	 *
	 * @param key the key in the strings file.
	 * @param args the values for the placeholders <code>{0}</code>, <code>{1}</code>, ...
	 * @return the text with its placeholders replaced, or <code>null</code> if the key is missing
	 * (or <code>key</code> is <code>null</code>).
	 */
	public static String Get(String key, Object... args) {
		return getDefaultStrings().lookup(key, args);
	}

	/**
	 * @return the locale (language) the application's strings are written in.
	 */
	public static Locale GetLocale() {
		return getDefaultStrings().getLocale();
	}

	/** @return the language these strings are written in. */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the text of a key, or the key itself when these strings do not hold it.
	 *
	 * @param key the key in the strings file.
	 * @param args the values for the placeholders <code>{0}</code>, <code>{1}</code>, ...
	 */
	public String get(String key, Object... args) {
		String s = lookup(key, args);
		if (s == null) {
			return key;
		}
		return s;
	}

	private String lookup(String key, Object[] args) {
		if (key == null) {
			return null;
		}
		String value = properties.getProperty(key);
		if (value == null) {
			return null;
		}
		return format(value, args);
	}

	/**
	 * Replaces each <code>{n}</code> in <code>pattern</code> by <code>args[n]</code>.
	 * Placeholders without a matching argument are left as they are.
	 */
	protected static String format(String pattern, Object[] args) {
		// With no arguments, or no brace at all, the value is returned untouched. A value such as
		// "{0}" therefore stays literal when no arguments are given.
		if (args == null || args.length == 0 || pattern.indexOf('{') < 0) {
			return pattern;
		}
		StringBuffer sb = new StringBuffer(pattern.length() + 16);
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (c == '{') {
				int close = pattern.indexOf('}', i + 1);
				// At least one character must sit between the braces. "{}" or a '{' with no '}'
				// after it falls through and is copied as a plain character.
				if (close > i + 1) {
					String number = pattern.substring(i + 1, close);
					int n = -1;
					try {
						// Text that is not a number, such as "{name}", leaves n at -1, so the
						// brace is copied literally.
						n = Integer.parseInt(number);
					} catch (NumberFormatException e) {
					}
					// For example, "Saved {0} of {2}" with two arguments becomes "Saved a of {2}".
					// At {2}, n is 2, which is not below 2, so '{' is appended and the '2' and '}'
					// follow one by one.
					if (n >= 0 && n < args.length) {
						// String.valueOf writes "null" for a null argument rather than failing.
						sb.append(String.valueOf(args[n]));
						i = close + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
