package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import android.ext.preference.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Samsung edition, turned on from the Debug screen: the app restarts as package 4 and Home shows its articles. */
@RunWith(RobolectricTestRunner.class)
public class RainbowTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void samsungEditionRestartsAsItsPackage() throws Exception {
		run = AppStart.home();
		Preferences.getSharedPreferences(run.app).edit().putBoolean("debug", true).commit();
		((BaseActivity) run.activity).onItemSelected(R.id.settings);
		run.follow();
		Screens.click(run, "debug");
		run.follow();
		Screens.click(run, "rainbow");
		for (int i = 0; i < 10 && !(run.follow() instanceof HomeActivity); i++) {
		}
		assertTrue(run.activity instanceof HomeActivity);
		assertTrue(run.server.getLog().toString(), run.server.getLog().stream().anyMatch(line -> line.contains("/Flow/GetHome") && line.contains("PackageId=4")));
		assertTrue(run.texts().toString(), run.shows("Street food of Chengdu, from morning to night"));
	}
}
