/*
 * Walks the settings hub of an app started at home and each screen its preference keys open, then
 * checks that changes to region, night mode, text size and the debug options take effect
 * elsewhere. The open helper makes the hub current again before each click, so a test can return
 * to the hub after visiting a sub-screen, and pick taps an entry of the list dialog on top. Two
 * tests set the debug preference before the hub opens, since each later clicks a row keyed debug,
 * and Screens.click throws an AssertionError when no row has the key.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	/**
	 * Screens.click casts run.activity to a PreferenceActivity and searches its list, so the hub
	 * is put back as current first; the activity the click started is returned.
	 */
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
		// Clearing the cache must bring the network screen's usage line to 0.0 MB.
		assertTrue(run.texts().contains("0.0 MB used"));
		assertTrue(open(settings, "notifications") instanceof NotificationsActivity);
		assertTrue(run.texts().contains("Be told of Breaking news as it happens"));
		Screens.click(run, "notifs_silent");
		// The click on notifs_silent must leave silent hours off, as read through Notifications.
		assertFalse(com.solvarex.appygeekchina.notifs.Notifications.isSilentHoursEnabled(run.app));
		assertTrue(open(settings, "offline") instanceof OfflineActivity);
		assertTrue(run.texts().contains("Every day at 8:00AM"));
		assertTrue(open(settings, "debug") instanceof DebugActivity);
		assertTrue(run.texts().containsAll(java.util.Arrays.asList("Test adverts", "Pre-production server")));
		// The advanced screen is launched directly; no hub key is used to reach it.
		run.launch(new Intent(run.app, AdvancedActivity.class));
		assertTrue(run.texts().contains("Image quality: Automatic"));
	}

	@Test
	public void regionChangeReloadsHome() throws Exception {
		run = AppStart.home();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		open(run.follow(), "regions");
		ListView regions = (ListView) run.activity.findViewById(R.id.regions);
		// Position 1 picks the list's second region; the view is null and the id 0.
		regions.performItemClick(null, 1, 0);
		// The region change passes through more than one screen before home, so follow is repeated
		// up to ten times; the assertion after it catches a home screen that never appears.
		for (int i = 0; i < 10 && !(run.follow() instanceof HomeActivity); i++) {
		}
		assertTrue(run.activity instanceof HomeActivity);
		// Home must show an article of the newly chosen region.
		assertTrue(run.texts().toString(), run.texts().contains("Night markets are back"));
	}

	/** Picks an entry of the list dialog on top, as a user tapping it. */
	private void pick(int position) {
		ListView list = ((android.app.AlertDialog) run.dialog()).getListView();
		// The same number serves as position and id of the tapped entry.
		list.performItemClick(null, position, position);
		run.follow();
	}

	@Test
	public void nightModeAndTextSizeReachTheArticle() throws Exception {
		run = AppStart.home();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		open(run.follow(), "display");
		Screens.click(run, "night");
		Screens.click(run, "fontSize_");
		// Entry 4, the fifth of the text size dialog, must read Huge on the display screen.
		pick(4);
		assertTrue(run.texts().toString(), run.shows("Huge"));
		Activity news = AppStart.open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		// The article's theme comes from its non-public getThemeResId, read by reflection; night
		// mode must give the black toolbar theme.
		assertEquals(R.style.Theme_Black_Toolbar, (int) ReflectionHelpers.callInstanceMethod(news, "getThemeResId"));
		TextView title = (TextView) AppStart.find(news.getWindow().getDecorView(), R.id.title);
		// Expected title size: 22 sp scaled by 1.6 gives 35.2 sp, for example 70.4 px at a scaled
		// density of 2; the assertion allows 0.5 px either way.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22 * 1.6f, news.getResources().getDisplayMetrics());
		assertEquals(px, title.getTextSize(), 0.5f);
	}

	@Test
	public void debugTestTypeAndPreprodAreStored() throws Exception {
		run = AppStart.home();
		Preferences.getSharedPreferences(run.app).edit().putBoolean("debug", true).commit();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		open(run.follow(), "debug");
		Screens.click(run, "test");
		// Entry 2, the third of the test ad type dialog, must be stored as type 1.
		pick(2);
		assertEquals(1, com.solvarex.appygeekchina.test.Test.getType(run.app));
		assertTrue(run.shows("10 sessions with no ads"));
		// a cleared region id is refused, the app stays on the debug screen
		DebugActivity debug = (DebugActivity) run.activity;
		// The listener is called directly with an empty value; false refuses the change, so the
		// region preference keeps its value.
		assertFalse(debug.onPreferenceChange(debug.findPreference("region"), ""));
		Screens.click(run, "preprod");
		// Turning pre-production on reloads the app, which passes through several screens before
		// home, as in the region test.
		for (int i = 0; i < 10 && !(run.follow() instanceof HomeActivity); i++) {
		}
		assertTrue(run.activity instanceof HomeActivity);
		assertTrue(Preferences.getSharedPreferences(run.app).getBoolean("preprod", false));
	}
}
