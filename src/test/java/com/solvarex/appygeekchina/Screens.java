package com.solvarex.appygeekchina;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

/** Steps shared by the tests of the screens outside the core: the app's start up to Home, a preference click. */
class Screens {
	/** Starts the app from the launcher and goes on to Home (the wizard's "later" if it asks). */
	static AppStart home() throws Exception {
		AppStart run = new AppStart();
		run.launch(AppStart.launcher());
		for (int i = 0; i < 10 && run.activity instanceof SplashActivity; i++) {
			run.follow();
		}
		if (run.activity instanceof WizardActivity) {
			run.activity.findViewById(R.id.later).performClick();
			run.follow();
		}
		return run;
	}

	/** Clicks the preference of the screen shown, as a user tapping its row. */
	static void click(AppStart run, String key) {
		PreferenceActivity screen = (PreferenceActivity) run.activity;
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				screen.getPreferenceScreen().onItemClick(list, null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
