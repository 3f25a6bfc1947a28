/*
 * Delivers push messages to the app the way the platform does and checks both registration and the
 * notification that follows. The Before method launches the app and drains its start-up services,
 * so Hosts.runServices only sees services the push started. The GCM helper broadcasts with the
 * app's package as category and target, idles the main looper so receivers run, then runs the
 * services started. The second test calls the older C2DM receiver directly and checks that it
 * starts the same push action and posts the message text.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.os.Looper;

import com.google.gcm.PushReceiver;
import com.solvarex.appygeekchina.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** GCM pushes, as Google Play services broadcasts them to the app's receiver (Localytics' PushHelper). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private AppStart run;

	@Before
	public void start() throws Exception {
		run = new AppStart();
		run.launch(AppStart.launcher());
		while (shadowOf(run.app).getNextStartedService() != null) {
			// the services the app's start asked for are left aside
		}
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void gcmRegistrationAndBreakingNewsPush() throws Exception {
		// A registration broadcast must store the id, which the receiver then returns.
		gcm(new Intent(PushReceiver.ACTION_REGISTRATION).putExtra(PushReceiver.EXTRA_REGISTRATION_ID, "reg-42"));
		assertEquals("reg-42", PushReceiver.getRegistrationId(run.app));

		// A push with an article id must post exactly one notification, titled with that article's
		// title.
		gcm(new Intent(PushReceiver.ACTION_RECEIVE).putExtra("articleId", "21").putExtra("tagId", "-1003"));
		List<Notification> posted = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Earthquake felt in the south-west, no damage reported", shadowOf(posted.get(0)).getContentTitle().toString());
	}

	@Test
	public void c2dmReceiverStartsTheSamePush() throws Exception {
		// Called directly with onReceive, so no broadcast or looper idle is needed here.
		com.google.c2dm.PushReceiver receiver = new com.google.c2dm.PushReceiver();
		receiver.onReceive(run.app, new Intent(PushReceiver.ACTION_REGISTRATION).putExtra(PushReceiver.EXTRA_REGISTRATION_ID, "c2dm-7"));
		// The older receiver keeps its id in its own preferences file, named c2dm.
		assertEquals("c2dm-7", Preferences.getSharedPreferences(run.app, "c2dm").getString("registrationId", null));
		receiver.onReceive(run.app, new Intent(PushReceiver.ACTION_RECEIVE).putExtra("message", "Hello from the newsroom"));
		// The first service the push started must carry the app's push action.
		Intent push = Hosts.runServices(run).get(0);
		assertEquals("notifs.intent.action.PUSH", push.getAction());
		Notification posted = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Hello from the newsroom", shadowOf(posted).getContentText().toString());
	}

	private void gcm(Intent intent) throws Exception {
		// The app's package is added as category and set as target, so only the app's receivers
		// get the broadcast.
		run.app.sendBroadcast(intent.addCategory(run.app.getPackageName()).setPackage(run.app.getPackageName()));
		// Idling the main looper delivers the queued broadcast to its receiver before the services
		// are run.
		shadowOf(Looper.getMainLooper()).idle();
		Hosts.runServices(run);
	}
}
