package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	private Activity open(Activity settings, String key) {
		run.activity = settings;
		Screens.click(run, key);
		return run.follow();
	}

	@Test
	public void settingsHubOpensEachScreen() throws Exception {
		run = AppStart.home();
		Preferences.getSharedPreferences(run.app).edit().putBoolean("debug", true).commit();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		Activity settings = run.follow();
		assertTrue(settings instanceof SettingsActivity);
		assertTrue(open(settings, "display") instanceof DisplayActivity);
		assertTrue(run.texts().containsAll(java.util.Arrays.asList("Night mode", "Text size")));
		assertTrue(open(settings, "network") instanceof NetworkActivity);
		Screens.click(run, "cache_clear");
		assertTrue(run.texts().contains("0.0 MB used"));
		assertTrue(open(settings, "notifications") instanceof NotificationsActivity);
		assertTrue(run.texts().contains("Be told of Breaking news as it happens"));
		assertTrue(open(settings, "offline") instanceof OfflineActivity);
		assertTrue(run.texts().contains("Every day at 8:00AM"));
		assertTrue(open(settings, "debug") instanceof DebugActivity);
		assertTrue(run.texts().containsAll(java.util.Arrays.asList("Test adverts", "Pre-production server")));
		run.launch(new Intent(run.app, AdvancedActivity.class));
		assertTrue(run.texts().contains("Image quality: Automatic"));
	}

	@Test
	public void regionChangeReloadsHome() throws Exception {
		run = AppStart.home();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		open(run.follow(), "regions");
		ListView regions = (ListView) run.activity.findViewById(R.id.regions);
		regions.performItemClick(null, 1, 0);
		for (int i = 0; i < 10 && !(run.follow() instanceof HomeActivity); i++) {
		}
		assertTrue(run.activity instanceof HomeActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Night markets are back"));
	}
}
