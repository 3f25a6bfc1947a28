package android.ext.text.format;

import android.icu.text.RuleBasedNumberFormat;

import java.util.Locale;

/**
 * Numbers formatted for display in the default locale.
 */
public final class NumberFormat {

	/** The number with the locale's grouping, e.g. "12,345". */
	public static String format(int value) {
		return java.text.NumberFormat.getIntegerInstance().format(value);
	}

	/** The number, or "max-1+" once it reaches max, e.g. "99+" for a max of 100. */
	public static String ellipsize(int value, int max) {
		return value < max ? format(value) : format(max - 1) + "+";
	}

	/** The locale's ordinal of the number, e.g. "1st", "2nd" in English. */
	public static String ordinalize(int value) {
		return new RuleBasedNumberFormat(Locale.getDefault(), RuleBasedNumberFormat.ORDINAL).format(value);
	}

}
