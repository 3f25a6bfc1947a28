package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.ext.app.Application;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Wiko left page: on a phone with its launcher, the page opens the app, which runs as the Wiko package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WikoTest.WikoPhone.class)
public class WikoTest {
	private AppStart run;

	/** The app's process on a Wiko phone, where the launcher's left page is installed before the app starts. */
	public static class WikoPhone extends Application {
		@Override
		public void onCreate() {
			// Installed before super.onCreate(), so the app sees the left page's package from its
			// very first start.
			PackageInfo launcher = new PackageInfo();
			launcher.packageName = "com.ape.smartleftpage";
			shadowOf(getPackageManager()).installPackage(launcher);
			super.onCreate();
		}
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void leftPageOpensTheWikoEdition() throws Exception {
		run = new AppStart();
		// Opened with the source extra, the start must land on HomeActivity.
		assertTrue(run.home(AppStart.launcher().putExtra("source", "wiko")) instanceof HomeActivity);
		// The home request must carry the edition's package id.
		assertTrue(run.server.getLog().toString(), run.server.getLog().stream().anyMatch(line -> line.contains("/Flow/GetHome") && line.contains("PackageId=5")));
		assertTrue(run.texts().toString(), run.shows("Street food of Chengdu, from morning to night"));
	}
}
