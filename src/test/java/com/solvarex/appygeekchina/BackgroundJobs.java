package com.solvarex.appygeekchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import cmsstub.CmsServer;

/** Jobs the app runs in the background, each started by its alarm; each job in its own test class (its own process). */
public abstract class BackgroundJobs {
	protected final AppStart run;
	/**
	 * Null unless a subclass starts it; close stops it only when set.
	 */
	protected CmsServer later;

	public BackgroundJobs() throws Exception {
		run = new AppStart();
	}

	@After
	public void close() {
		run.close();
		if (later != null) {
			later.stop();
		}
	}

	/** Runs the service that the intent names, as Android does for startService or a fired PendingIntent. */
	protected void runService(Intent intent) throws Exception {
		// Only explicit intents work here, and the named class must extend Service or asSubclass
		// throws.
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Start with no flags and start id 1.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		run.follow();
	}

	/** Runs the services the app started, then fires the alarm they set for the given service. */
	protected void fireAlarm(Class<? extends Service> service) throws Exception {
		// Services started by the app run first, because they are the ones that set the alarms.
		for (Intent started; (started = shadowOf(run.app).getNextStartedService()) != null; ) {
			runService(started);
		}
		AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(service.getName())) {
				runService(intent);
				// Only the first alarm aimed at the service runs.
				return;
			}
		}
		throw new AssertionError("no alarm for " + service.getName());
	}

	protected Notification posted(int id) {
		NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification may be posted only after queued work, so this follows up to 10 times and
		// returns null if none is posted by then.
		for (int i = 0; i < 10 && shadowOf(manager).getNotification(id) == null; i++) {
			run.follow();
		}
		return shadowOf(manager).getNotification(id);
	}

}
