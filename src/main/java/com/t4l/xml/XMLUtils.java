/*
 * Escapes and unescapes XML text. encodeString allocates a buffer only at the first character that
 * needs a replacement, and otherwise returns the input itself. decodeString passes the text
 * between each '&' and the next ';' to decodeEntity, and copies anything that does not decode
 * unchanged.
 */
package com.t4l.xml;

/**
 * Converts text to and from its XML-escaped form.
 */
public class XMLUtils {

	/**
	 * Never instantiated: only the static methods are used.
	 */
	private XMLUtils() {
	}

	/**
	 * Escapes text the way XML character data and attribute values are escaped: the characters
	 * <code>&amp; &lt; &gt; &quot; '</code> become entities and every control character (line
	 * breaks and tabs included) becomes a numeric character reference, so the result is one
	 * line. {@link #decodeString(String)} reverses it. <code>null</code> stays <code>null</code>.
	 */
	public static String encodeString(String s) {
		if (s == null) {
			return null;
		}
		// Stays null until a character needs replacing, so text with nothing to escape is returned
		// as the same String object without copying.
		StringBuffer sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String replacement = null;
			if (c == '&') {
				replacement = "&amp;";
			} else if (c == '<') {
				replacement = "&lt;";
			} else if (c == '>') {
				replacement = "&gt;";
			} else if (c == '"') {
				replacement = "&quot;";
			} else if (c == '\'') {
				replacement = "&apos;";
			} else if (c < 32 || c == 127) {
				// For example, a tab (9) becomes "&#9;" and a newline becomes "&#10;".
				replacement = "&#" + ((int) c) + ";";
			}
			if (replacement != null) {
				if (sb == null) {
					sb = new StringBuffer(s.length() + 16);
					// Copies the characters before i, which needed no replacement and were not
					// appended while sb was null.
					sb.append(s, 0, i);
				}
				sb.append(replacement);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * Replaces the entities <code>&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;</code> and
	 * numeric character references (<code>&amp;#10;</code>, <code>&amp;#x0A;</code>) by the
	 * characters they stand for. Anything else, including an unknown entity, is kept as it is.
	 * <code>null</code> stays <code>null</code>.
	 */
	public static String decodeString(String s) {
		// Text without any '&' cannot hold an entity and is returned unchanged.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '&') {
				int end = s.indexOf(';', i + 1);
				// Requires between 1 and 11 characters between '&' and ';'. So "&;" and a ';' far
				// away are never taken as an entity. For example, "&#x1F600;" has end - i = 8 and
				// is decoded.
				if (end > i + 1 && end - i <= 12) {
					String name = s.substring(i + 1, end);
					String decoded = decodeEntity(name);
					if (decoded != null) {
						sb.append(decoded);
						i = end + 1;
						continue;
					}
				}
			}
			// A '&' that starts no known entity is copied literally, and scanning resumes at the
			// character after it.
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("amp")) {
			return "&";
		} else if (name.equals("lt")) {
			return "<";
		} else if (name.equals("gt")) {
			return ">";
		} else if (name.equals("quot")) {
			return "\"";
		} else if (name.equals("apos")) {
			return "'";
		} else if (name.startsWith("#")) {
			try {
				int code;
				if (name.startsWith("#x") || name.startsWith("#X")) {
					code = Integer.parseInt(name.substring(2), 16);
				} else {
					code = Integer.parseInt(name.substring(1));
				}
				// Rejects values outside the Unicode range so that Character.toChars cannot throw.
				// For example, "&#-5;" returns null. A code point above 0xFFFF becomes two chars.
				if (code < 0 || code > Character.MAX_CODE_POINT) {
					return null;
				}
				return new String(Character.toChars(code));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
