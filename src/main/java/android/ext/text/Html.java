package android.ext.text;

import android.graphics.Color;
import android.text.Spanned;

import java.util.HashMap;

/**
 * Some useful HTML functions.
 */
public final class Html {
	public interface ImageGetter extends android.text.Html.ImageGetter {
	}
	public interface TagHandler extends android.text.Html.TagHandler {
	}

	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();

	/**
	 * Alpha is dropped and the value padded to six hex digits, e.g. 0x80FF0000 gives "#ff0000" and
	 * 0xFF0000FF gives "#0000ff".
	 */
	public static String getColor(int color) {
		return String.format("#%06x", color & 0x00FFFFFF);
	}

	public static String getRGBA(int color) {
		// Alpha is written as a fraction with one decimal, e.g. 128 gives 0.5. A comma is swapped
		// for a dot because the default locale may format decimals with a comma.
		return String.format("rgba(%d,%d,%d,%s)", Color.red(color), Color.green(color), Color.blue(color), String.format("%.1f", (float)Color.alpha(color) / 255f).replace(",", "."));
	}

	// Replaces the known html entities and numeric character references with their characters; unknown ones become '?'.
	public static String unescapeHtml(String str) {
		String s = str;
		int p = s.indexOf('&');
		if (p != -1) {
			StringBuffer buf = new StringBuffer(s);
			do {
				// A reference must end with ';'. Once no ';' follows the current '&', the rest of
				// the string is left as it is.
				int p2 = buf.indexOf(";", p + 1);
				if (p2 == -1)
					break;
				String e = buf.substring(p + 1, p2);
				if (!e.matches("#?[A-Za-z0-9]*")) {
					// not a reference, keep the ampersand as plain text
					p = buf.indexOf("&", p + 1);
					continue;
				}
				String c = null;
				if (e.startsWith("#"))
					try {
						// Only decimal references are parsed, so a hex form like "&#x41;" fails
						// here and becomes '?'.
						int ci = Integer.parseInt(e.substring(1));
						c = String.valueOf((char)ci);
					} catch (NumberFormatException z) {
						// this can happen if the entity is incorrectly formatted
					}
				else
					c = ENTITIES.get(e);
				if (c == null) c = "?";
				buf.replace(p, p2 + 1, c);
				// continue searching right after the replaced character
				p = buf.indexOf("&", p2 - (e.length() + 1 + 1) + 1 + 1);
			} while (p != -1);
			s = buf.toString();
		}
		return s;
	}

	// Removes all html tags from the string and performs some other optimizations.
	public static String stripHtml(String str) {
		String s = str;
		// List items, breaks and paragraph ends must become text before the generic tag removal
		// below, which would otherwise drop them.
		s = s.replace("<li>", "\u2022 ");
		s = s.replace("</li>", "\n");
		// Matches <br>, <br/> and </br>, and takes the newlines around it and the spaces after it.
		s = s.replaceAll("\\n*</*br/*>\\n* *", "\n");
		s = s.replaceAll("\\n*</p>\\n* *", "\n\n");
		// '.' does not match line breaks, so a tag split across lines is left in place.
		s = s.replaceAll("<.*?>", ""); // remove all html tags
		// Em and ideographic spaces become plain spaces so that trim() can remove them at the
		// ends.
		s = s.replace((char)0x2003, ' ');
		s = s.replace((char)0x3000, ' ');
		// Unescaping comes after tag removal, so "&lt;b&gt;" ends up as the text "<b>" and is not
		// stripped.
		s = unescapeHtml(s);
		s = s.trim();
		return s;
	}

	public static String stripHtmlDirty(String str) {
		String s = str;
		s = s.replaceAll("<.*?>", ""); // remove all html tags
		return s;
	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		String s = source;
		// flatten lists into bullet lines
		s = s.replace("<ul>", "");
		s = s.replace("</ul>", "");
		s = s.replace("<li>", "\u2022 ");
		// Nested lists are flattened with no indentation.
		s = s.replace("</li>", "<br/>");
		return android.text.Html.fromHtml(s, imageGetter, tagHandler);
	}

	static {
		// Common html entities and their character equivalents.
		ENTITIES.put("quot", "\"");
		ENTITIES.put("apos", "'");
		ENTITIES.put("lt", "<");
		ENTITIES.put("gt", ">");
		ENTITIES.put("amp", "&");
		ENTITIES.put("nbsp", " ");
		ENTITIES.put("rsquo", "'");
		ENTITIES.put("agrave", "\u00e0"); // latin small letter a with grave accent
		ENTITIES.put("ccedil", "\u00e7"); // latin small letter c with cedilla
		ENTITIES.put("eacute", "\u00e9"); // latin small letter e with acute
		ENTITIES.put("egrave", "\u00e8"); // latin small letter e with grave accent
	}

}
