/*
 * Maps the platform's built-in typefaces to generic family names, using fixed fallbacks for any
 * typeface missing from the static tables. The tables are filled once when the class loads and are
 * then only read.
 */
package android.ext.graphics.font;

import android.graphics.Typeface;

import java.util.HashMap;

public final class FontManager {

	private static final HashMap<String,Typeface> TYPEFACES = new HashMap<String,Typeface>();
    private static final HashMap<Typeface,String> FAMILY_NAMES = new HashMap<Typeface,String>();
    private static final HashMap<Typeface,String> FONT_FACES = new HashMap<Typeface,String>();
    static {
        TYPEFACES.put("normal", Typeface.DEFAULT);
        TYPEFACES.put("sans", Typeface.SANS_SERIF);
        TYPEFACES.put("serif", Typeface.SERIF);
        TYPEFACES.put("monospace", Typeface.MONOSPACE);

        FAMILY_NAMES.put(Typeface.SERIF, "serif");
        FAMILY_NAMES.put(Typeface.SANS_SERIF, "sans-serif");
        FAMILY_NAMES.put(Typeface.MONOSPACE, "monospace");
    }

    /**
     * Typeface.DEFAULT is not a key of FAMILY_NAMES, so it yields "default", as does any custom
     * typeface; SANS_SERIF yields "sans-serif".
     */
    public static String getFontFamily(Typeface font) {
        String family = FAMILY_NAMES.get(font);
        if (family == null)
            family = "default";
        return family;
    }

    public static String getFontFace(Typeface font) {
        String face = FONT_FACES.get(font);
        if (face == null)
            face = "";
        return face;
    }
}
