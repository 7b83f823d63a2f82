/*
 * Holds user-visible text as a lookup that is done each time the text is shown, not as a fixed
 * string. The abstract type only promises getLocalizedText, and toString reuses it so instances
 * can go straight into lists and combo boxes. Basic supplies the usual form: a key plus
 * placeholder arguments, resolved against a given Strings or the default one.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A piece of user-visible text that is looked up by key when it is shown, so it follows the
 * strings the application currently uses. Text that is not in the strings file (for example a
 * file name) is shown as it is.
 */
public abstract class LocalizedString implements Serializable {

	private static final long serialVersionUID = 1L;

	/** @return the text to show the user. */
	public abstract String getLocalizedText();

	/** @return the same as {@link #getLocalizedText()}. */
	@Override
	public String toString() {
		return getLocalizedText();
	}

	/**
	 * A key of the strings file with optional arguments for its placeholders <code>{0}</code>,
	 * <code>{1}</code>, ... A key the strings file lacks is shown as it is.
	 */
	public static class Basic extends LocalizedString {

		private static final long serialVersionUID = 1L;

		private final String key;
		/**
		 * Cloned on construction, so a later change to the caller's array doesn't change the text.
		 */
		private final String[] args;
		/** The strings to look the key up in; <code>null</code> means the default strings. */
		private transient Strings strings;

		/**
		 * @param key the key in the strings file (or plain text).
		 * @param args the values for the key's placeholders.
		 */
		public Basic(String key, String... args) {
			this(null, key, args);
		}

		/**
		 * @param strings the strings to look the key up in, or <code>null</code> for the
		 * default strings.
		 * @param key the key in the strings file (or plain text).
		 * @param args the values for the key's placeholders.
		 */
		public Basic(Strings strings, String key, String... args) {
			this.strings = strings;
			// A null key becomes the empty string, so equals and hashCode never meet null.
			this.key = key == null ? "" : key;
			this.args = args == null ? new String[0] : args.clone();
		}

		@Override
		public String getLocalizedText() {
			// Chosen on every call, so a null field follows whatever the default strings are at
			// that moment; because the field is transient, it is also null after deserialization.
			Strings s = strings == null ? Strings.getDefaultStrings() : strings;
			return s.get(key, (Object[]) args);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Basic))
				return false;
			Basic other = (Basic) obj;
			// Compares the key and the arguments element by element; hashCode below combines the
			// same two values.
			return key.equals(other.key) && Arrays.equals(args, other.args);
		}

		@Override
		public int hashCode() {
			return key.hashCode() * 31 + Arrays.hashCode(args);
		}
	}
}
