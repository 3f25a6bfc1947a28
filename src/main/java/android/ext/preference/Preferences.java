package android.ext.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Access to the application's shared preferences.
 */
public final class Preferences {

	/** The application's default preferences (those of its preference screens). */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The private preferences file of the given name. */
	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The preferences that the given activity reads through Activity.getPreferences(). */
	public static SharedPreferences getSharedPreferences(Context context, Class<?> activity) {
		// Activity.getPreferences() uses the activity's local class name: the application package stripped
		String name = activity.getName();
		String pkg = context.getPackageName();
		if (name.startsWith(pkg + "."))
			name = name.substring(pkg.length() + 1);
		return getSharedPreferences(context, name);
	}

}
