/*
 * Starts the launcher service with overlays allowed, taps the bubble it puts on screen and checks
 * that the left page of articles opens. The services started by the app's own launch are drained
 * first, so the next started service read is the one LauncherService.startService asks for. The
 * bubble is read from a static field by reflection, and the service is destroyed in a finally
 * block whether the tap succeeds or not.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.ext.preference.Preferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.launcher.LauncherActivity;
import com.solvarex.appygeekchina.launcher.LauncherService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

/** The launcher's floating bubble, and the left page of articles it opens. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void bubbleOpensTheArticlesPage() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
		while (shadowOf(run.app).getNextStartedService() != null) {
			// the services the app's start asked for are left aside
		}
		// The bubble is drawn over other apps, so the overlay permission is granted before the
		// service starts.
		ShadowSettings.setCanDrawOverlays(true);
		// The launcher preference is set before starting the service.
		Preferences.getSharedPreferences(run.app).edit().putBoolean("launcher", true).commit();
		LauncherService.startService(run.app);
		// The service is built from the intent startService queued, then created and given a start
		// command with id 1.
		ServiceController<LauncherService> service = Robolectric.buildService(LauncherService.class, shadowOf(run.app).getNextStartedService()).create().startCommand(0, 1);
		try {
			// the user taps the bubble that the service put on the screen
			Field bubble = LauncherService.class.getDeclaredField("m_view");
			bubble.setAccessible(true);
			// The field is static, so get takes null instead of an instance.
			View view = (View) bubble.get(null);
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			// A down and an up at the same point 50 ms apart make a tap, not a drag.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
			run.follow();
		}
		finally {
			// Destroying the service in finally runs even when the tap or follow throws.
			service.destroy();
		}
		// An exact class match, so a subclass of LauncherActivity would fail.
		assertEquals(LauncherActivity.class, run.activity.getClass());
		assertTrue(run.texts().contains("Earthquake felt in the south-west, no damage reported"));
	}
}
