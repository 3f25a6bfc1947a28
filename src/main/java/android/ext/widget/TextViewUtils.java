package android.ext.widget;

import android.ext.util.Config;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.TextView;

import java.util.Locale;

/**
 * Static helpers that tint one compound drawable of a TextView and set the text locale on API 17
 * and later.
 */
public final class TextViewUtils
{
	private final static Locale Locale_zy_MM = new Locale("zy", "MM");
	
	public static void setColorFilter(TextView text, int index, int color)
	{
		setColorFilter(text, index, color, PorterDuff.Mode.SRC_ATOP);
	}
	
	public static void setColorFilter(TextView text, int index, int color, PorterDuff.Mode mode)
	{
		// The index follows getCompoundDrawables order (left, top, right, bottom) and requires a
		// drawable there. mutate keeps the tint from spreading to other users of the same drawable
		// state.
		text.getCompoundDrawables()[index].mutate().setColorFilter(color, mode);
	}
	
	public static void setTextLocale(TextView text, Locale locale)
	{
		if (Config.API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Language code "my" is swapped for the fixed Locale_zy_MM, and null falls back to the
			// default locale.
			if ((locale != null) && locale.getLanguage().equals("my"))
				locale = Locale_zy_MM;
				
			text.setTextLocale(locale != null ? locale : Locale.getDefault());
		}
	}
}
