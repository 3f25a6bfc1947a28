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
		// replace each occurrence, searching on after the inserted text
		if (source.length() == 0)
			return template;
		int start = 0;
		while (true) {
			int index = android.text.TextUtils.indexOf(template, source, start);
			if (index < 0)
				return template;
			// concat keeps the spans of the parts it joins.
			template = TextUtils.concat(template.subSequence(0, index), destination,
					template.subSequence(index + source.length(), template.length()));
			// The search restarts after the inserted text, so a destination containing source is
			// not replaced again, e.g. "a"→"aa" on "aa" gives "aaaa".
			start = index + destination.length();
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
				// The start, end and flags are read before removeSpan. When s is Spannable, src is
				// the same object and would lose them.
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
