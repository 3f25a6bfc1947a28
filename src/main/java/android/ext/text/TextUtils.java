package android.ext.text;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Some useful text functions.
 */
public final class TextUtils {

	public static boolean equals(CharSequence a, CharSequence b) {
		return android.text.TextUtils.equals(a, b);
	}

	public static CharSequence concat(CharSequence... text) {
		return android.text.TextUtils.concat(text);
	}

	public static CharSequence replace(CharSequence template, String source, CharSequence destination) {
		return android.text.TextUtils.replace(template, new String[] { source }, new CharSequence[] { destination });
	}

	public static CharSequence replaceAll(CharSequence template, String source, CharSequence destination) {
		// repeat the replacement until the text no longer changes
		while (true) {
			CharSequence tmp = TextUtils.replace(template, source, destination);
			if (TextUtils.equals(template, tmp))
				return template;
			template = tmp;
		}
	}

	/**
	 * Replaces the first instance of the specified span.
	 * 
	 * @param s
	 *            Input text.
	 * @param kind
	 *            The kind of span to replace.
	 * @param span
	 *            New span to replace the old one.
	 */
	public static CharSequence replace(CharSequence s, Class kind, Object span) {
		if (s instanceof Spanned) {
			Spanned src = (Spanned)s;
			Spannable spannable;
			if (s instanceof Spannable)
				spannable = (Spannable)s;
			else
				spannable = new SpannableString(s);
			Object[] spans = src.getSpans(0, s.length(), kind);
			if (spans.length > 0) {
				// set new span
				Object firstSpan = spans[0];
				spannable.setSpan(span, src.getSpanStart(firstSpan), src.getSpanEnd(firstSpan),
						src.getSpanFlags(firstSpan));
				// remove old span
				spannable.removeSpan(firstSpan);
			}
			s = spannable;
		}
		return s;
	}

}
