/*
 * Computes the edit distance with the usual dynamic-programming table but keeps only two rows, so
 * memory grows with the length of t alone. Null inputs become empty strings, and an empty side
 * returns the other's length at once.
 */
package com.t4l.util;

/**
 * Measures how alike two strings are.
 */
public class StringSearch {

	private StringSearch() {
	}

	/**
	 * @return the Levenshtein distance between two strings: the least number of single character
	 * insertions, deletions and substitutions that turn <code>s</code> into <code>t</code>.
	 * A <code>null</code> string counts as empty.
	 */
	public static int getLevenshteinDistance(String s, String t) {
		if (s == null) {
			s = "";
		}
		if (t == null) {
			t = "";
		}
		int n = s.length();
		int m = t.length();
		if (n == 0) {
			return m;
		}
		if (m == 0) {
			return n;
		}
		int[] previous = new int[m + 1];
		int[] current = new int[m + 1];
		for (int j = 0; j <= m; j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= n; i++) {
			current[0] = i;
			char c = s.charAt(i - 1);
			for (int j = 1; j <= m; j++) {
				int cost = (c == t.charAt(j - 1)) ? 0 : 1;
				// The three terms are: an insertion (left cell + 1), a deletion (cell above + 1),
				// and a match or substitution (diagonal + cost). For example, "cat" to "cut" gives
				// 1 through the diagonal, with cost 1 only at 'a' against 'u'.
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			// The rows are swapped instead of copied, so after the last pass the finished row is
			// in previous, which is why the result is read from previous[m].
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[m];
	}
}
