/*
 * Sets the "rainbow" preference before the app starts. It then checks that the start reaches
 * HomeActivity, that the server logged a /Flow/GetHome request with PackageId=4, and that Home
 * shows the street-food article.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import android.ext.preference.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Samsung edition (the Debug screen's "rainbow" setting): the app starts as package 4 and Home shows its articles. */
@RunWith(RobolectricTestRunner.class)
public class RainbowTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void samsungEditionStartsAsItsPackage() throws Exception {
		run = new AppStart();
		// Written before run.home starts the app, so the very first start already reads it.
		Preferences.getSharedPreferences(run.app).edit().putBoolean("rainbow", true).commit();
		assertTrue(run.home(AppStart.launcher()) instanceof HomeActivity);
		assertTrue(run.server.getLog().toString(), run.server.getLog().stream().anyMatch(line -> line.contains("/Flow/GetHome") && line.contains("PackageId=4")));
		assertTrue(run.texts().toString(), run.shows("Street food of Chengdu, from morning to night"));
	}
}
