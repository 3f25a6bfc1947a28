/*
 * Formats timestamps as short localized text. Relative spans first take a calendar-day difference,
 * then use either elapsed milliseconds or a weekday name, filled into the app's date_patterns
 * string array by index. Absolute date-times join a framework-formatted date and time.
 */
package android.ext.text.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.solvarex.appygeekchina.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Some useful date functions.
 */
public final class DateUtils extends android.text.format.DateUtils {

	private static int getDaysFromEpoch(long value) {
		long daysFromEpoch = 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(value);
		// The count is approximate and is used only for differences: two days in the same year
		// differ by their day of year, so day 101 minus day 100 gives 1.
		daysFromEpoch += (int)(365.25f * c.get(Calendar.YEAR));
		daysFromEpoch += c.get(Calendar.DAY_OF_YEAR);
		return (int)daysFromEpoch;
	}

	private static int getDaysBetween(long d1, long d2) {
		int days = getDaysFromEpoch(d2) - getDaysFromEpoch(d1);
		return days;
	}

	private static String format(Context context, int pattern, int value) {
		final Resources resources = context.getResources();
		final String[] PATTERNS = resources.getStringArray(R.array.date_patterns);
		return String.format(PATTERNS[pattern], String.valueOf(value));
	}

	public static String formatDateTime(Context context, long when) {
		String date = formatDateTime(context, when, FORMAT_SHOW_DATE | FORMAT_ABBREV_MONTH);
		String time = formatDateTime(context, when, FORMAT_SHOW_TIME);
		String datetime;
		if (Locale.getDefault().getLanguage().equals("zh"))
			datetime = date + " " + time;
		else {
			// A value of -1 means the string has not been looked up yet. getIdentifier returns 0
			// when the framework has no such string, and 0 selects the fallback.
			if (prepositionForTimeId == -1)
				prepositionForTimeId = context.getResources()
						.getIdentifier("preposition_for_time", "string", "android");
			datetime = prepositionForTimeId != 0
					? date + " " + context.getResources().getString(prepositionForTimeId, time)
					: date + " " + time; // fallback
		}
		return datetime;
	}

	public static String getRelativeTimeSpanString(Context context, long when, long now) {
		int days = getDaysBetween(when, now);
		String relative;
		if (days <= 0) {
			// For example, 90,000 ms gives 90 seconds, 1 minute and 0 hours, so pattern 3 is
			// filled with 1.
			int diff = (int)(now - when); // ms
			int hours = diff / (60 * 60 * 1000);
			int minutes = diff / (60 * 1000);
			int seconds = diff / 1000;
			if (seconds <= 0)
				relative = format(context, 0, 0); // now
			else if (minutes <= 0)
				relative = format(context, seconds > 1 ? 2 : 1, seconds); // seconds
			else if (hours <= 0)
				relative = format(context, minutes <= 1 ? 3 : 4, minutes); // minutes
			else
				relative = format(context, hours <= 1 ? 5 : 6, hours); // hours
		} else
			switch (days) {
				case 1:
					// yesterday
					relative = format(context, 7, 0);
					break;
				case 2:
				case 3:
					// days.. day of week
					relative = DateFormat.format("EEEE", when).toString();
					break;
				// Differences of four days or more are handed to the framework's relative span
				// formatter instead of the app's patterns.
				default:
					// weeks, months, years
					relative = getRelativeTimeSpanString(context, when).toString();
					break;
			}
		return relative;
	}

	private static int prepositionForTimeId = -1;

}
