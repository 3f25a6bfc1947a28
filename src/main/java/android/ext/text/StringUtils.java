package android.ext.text;

import android.util.SparseIntArray;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Some useful string functions.
 */
public final class StringUtils {

	private static Collator COLLATOR;
	private static final SparseIntArray MAP;
	private static Locale LOCALE;

	public static String ellipsize(String str, int maxLength) {
		String s = str;
		int l = s.length();
		// The result is exactly maxLength characters including the ellipsis, e.g. ("abcdef", 4)
		// gives "abc…". maxLength must be at least 1 when the string is longer.
		if (l > maxLength)
			s = s.substring(0, maxLength - 1) + "\u2026"; // add ellipsis character
		return s;
	}

	public static String capitalize(String str) {
		String s = str;
		if (s.length() > 0) {
			char c = s.charAt(0);
			c = Character.toUpperCase(c);
			// The rest is lowercased, e.g. "hELLO" gives "Hello".
			s = c + s.substring(1).toLowerCase();
		}
		return s;
	}

	/**
	 * Removes every space and uppercases the first letter of each word, e.g. " foo  bar" gives
	 * "FooBar". Other letters keep their case.
	 */
	public static String camelize(String str) {
		StringBuffer buf = new StringBuffer(str);
		for (int p = 0; p != -1 && p < buf.length();) {
			char c = buf.charAt(p);
			if (c == ' ')
				// remove the spaces before a word
				buf.deleteCharAt(p);
			else {
				// capitalize first letter
				c = Character.toUpperCase(c);
				buf.setCharAt(p, c);
				// search for the next word
				p = buf.indexOf(" ", p + 1);
			}
		}
		return buf.toString();
	}

	/**
	 * Length is kept. Latin-1 letters with diacritics fold to their lowercase base letter, e.g.
	 * "É-t" gives "e t".
	 */
	public static String normalize(String str) {
		StringBuffer buf = new StringBuffer(str);
		for (int i = 0, l = buf.length(); i < l; i++) {
			char c = buf.charAt(i);
			switch (c) {
			// replace simple ascii symbols (those that can be alternatively written with the english keyboard)
			case '\'':
			case '-':
				c = ' ';
				break;
			default:
				// SparseIntArray returns 0 for unmapped characters.
				char u = (char)MAP.get(c);
				if (u != 0)
					c = Character.toLowerCase(u);
				else
					// set to lower case
					c = Character.toLowerCase(c);
				break;
			}
			// set new character
			buf.setCharAt(i, c);
		}
		return buf.toString();
	}

	/**
	 * Compare the two specified strings.
	 * 
	 * This function attempts to do a natural comparison using the normalized form of the two strings.
	 * 
	 * @param a
	 *            the first string to be compared
	 * @param b
	 *            the second string to be compared
	 * @return strcmp([a], [b])
	 */
	public static int compareToNormalized(String a, String b) {
		// Check if the locale has changed.
		if (!Locale.getDefault().equals(LOCALE)) {
			Collator c = Collator.getInstance();
			// PRIMARY strength ignores case and accents, so "Été" and "ete" compare equal.
			c.setStrength(Collator.PRIMARY);
			c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			COLLATOR = c;
			LOCALE = Locale.getDefault();
		}
		return COLLATOR.compare(a, b);
	}

	/**
	 * Concatenate an array of strings skipping null and empty strings.
	 * 
	 * If no valid strings are supplied the result is an empty string.
	 * 
	 * @param strs
	 *            Array of strings to concatenate.
	 * @param sep
	 *            Separator between each string.
	 * @return the concatenated string.
	 */
	public static String concat(String[] strs, String sep) {
		StringBuffer buf = new StringBuffer();
		for (String str : strs)
			if (str != null && !str.isEmpty()) {
				// The separator goes only between kept strings, never first or last.
				if (buf.length() > 0)
					buf.append(sep);
				buf.append(str);
			}
		return buf.toString();
	}

	static {
		MAP = new SparseIntArray();

		// create a map for converting latin characters with diacritics to
		// their base characters, e.g., à -> a
		for (int i = 32; i < 256; i++) {
			char d = (char)i;
			// The first char of the NFD form is the base letter, e.g. 'à' gives 'a'.
			// Undecomposable characters equal themselves and are not stored.
			char s = Normalizer.normalize(String.valueOf(d), Normalizer.Form.NFD).charAt(0);
			if (d != s)
				// normalized different from original
				// add mapping: character -> base character
				MAP.put(d, s);
		}
	}

}
