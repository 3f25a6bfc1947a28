/*
 * Drives the app's broadcast receivers under Robolectric: each test sends a system or store
 * broadcast, idles the main looper so it is delivered, and checks the result in started services,
 * scheduled alarms or the test server's request log. The order of steps differs on purpose: the
 * boot test launches before broadcasting, while the referrer test broadcasts before launching, so
 * the referrer is stored before the session request is made.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.os.Looper;

import com.solvarex.appygeekchina.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The app's broadcast receivers, as the system and the store call them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	@Test
	public void bootSetsTheOfflineAndNotificationAlarms() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
		// commit() writes synchronously, so the topic is stored before the boot broadcast; 2001 is
		// the id paired with "China" in WatchesTest.
		Preferences.getSharedPreferences(run.app).edit().putString("offline_topics", "2001").commit();
		// getNextStartedService removes each intent it returns, so the loop ends with
		// Robolectric's started-service queue empty.
		while (shadowOf(run.app).getNextStartedService() != null) {
			// what the app's start asked for is left aside: only the broadcast counts here
		}
		run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Hosts.runServices(run).size());
		List<String> alarms = new ArrayList<>();
		// The action of each alarm's PendingIntent is collected, and only its presence is checked,
		// so the alarms' order does not matter.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertTrue(alarms.contains("offline.intent.action.SAVE"));
		assertTrue(alarms.contains("notifs.intent.action.POLL"));
	}

	@Test
	public void installReferrerGoesToTheSession() throws Exception {
		run = new AppStart();
		run.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(run.app.getPackageName()).putExtra("referrer", "utm_source=store&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		run.launch(AppStart.launcher());
		// findFirst().get() throws when no request went to /GetSession, which fails the test.
		String session = run.server.getLog().stream().filter(line -> line.contains("/GetSession")).findFirst().get();
		// The referrer arrives URL-encoded: '=' becomes %3D and '&' becomes %26, so
		// utm_source=store&utm_campaign=spring reads utm_source%3Dstore%26utm_campaign%3Dspring.
		assertTrue(session.contains("Referer=utm_source%3Dstore%26utm_campaign%3Dspring"));
	}
}
