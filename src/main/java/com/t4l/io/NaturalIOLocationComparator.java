/*
 * Orders locations by name, ignoring case and reading each run of digits as a number. Both names
 * are walked side by side, one character at a time. When both sides reach a digit, the whole run
 * of digits on each side is read and compared as a number, and the walk resumes after the runs.
 */
package com.t4l.io;

import com.t4l.io.location.IOLocation;

import java.util.Comparator;

/**
 * Orders locations by name the way people read them: case is ignored and runs of digits
 * compare by their value, so "Scene 2" comes before "Scene 10".
 */
public class NaturalIOLocationComparator implements Comparator<IOLocation> {

	public int compare(IOLocation l1, IOLocation l2) {
		String a = l1.getName().toLowerCase(), b = l2.getName().toLowerCase();
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char c = a.charAt(i), d = b.charAt(j);
			if (Character.isDigit(c) && Character.isDigit(d)) {
				int i2 = i, j2 = j;
				while (i2 < a.length() && Character.isDigit(a.charAt(i2)))
					i2++;
				while (j2 < b.length() && Character.isDigit(b.charAt(j2)))
					j2++;
				String n = a.substring(i, i2).replaceFirst("^0+(?=.)", ""), m = b.substring(j, j2).replaceFirst("^0+(?=.)", "");
				// Once leading zeros are gone, a longer run is the larger number: "10" beats "9"
				// on length alone. Runs of equal length compare as text, so "007" and "7" tie and
				// the walk goes on.
				int k = n.length() != m.length() ? n.length() - m.length() : n.compareTo(m);
				if (k != 0)
					return k;
				i = i2;
				j = j2;
			} else {
				if (c != d)
					return c - d;
				i++;
				j++;
			}
		}
		// If one name runs out first, the one with more left over sorts later. Names that still
		// tie fall back to case-sensitive order, so only identical names return 0.
		int k = (a.length() - i) - (b.length() - j);
		return k != 0 ? k : l1.getName().compareTo(l2.getName());
	}
}
