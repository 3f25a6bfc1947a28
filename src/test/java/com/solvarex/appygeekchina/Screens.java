package com.solvarex.appygeekchina;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

/** A step shared by the tests of the screens outside the core: a preference click. */
class Screens {
	/** Clicks the preference of the screen shown, as a user tapping its row. */
	static void click(AppStart run, String key) {
		PreferenceActivity screen = (PreferenceActivity) run.activity;
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// The click goes through the preference screen's own item handler with the row's
				// adapter position, as a tap on the row does.
				screen.getPreferenceScreen().onItemClick(list, null, i, 0);
				return;
			}
		}
		// A key that is not on the shown screen fails the test at once.
		throw new AssertionError("no preference " + key);
	}
}
