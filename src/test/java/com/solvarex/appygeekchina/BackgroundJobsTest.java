package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.ArticleJobsTest.open;
import static com.solvarex.appygeekchina.ArticleJobsTest.reach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cmsstub.CmsServer;

import com.solvarex.appygeekchina.notifs.NotificationService;
import com.solvarex.appygeekchina.offline.OfflineService;

/** Jobs the app runs in the background: offline saving and notification polling, each started by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private final AppStart run;
	private CmsServer later;

	public BackgroundJobsTest() throws Exception {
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
	private void runService(Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		run.follow();
	}

	/** Runs the services the app started, then fires the alarm they set for the given service. */
	private void fireAlarm(Class<? extends Service> service) throws Exception {
		for (Intent started; (started = shadowOf(run.app).getNextStartedService()) != null; ) {
			runService(started);
		}
		AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(service.getName())) {
				runService(intent);
				return;
			}
		}
		throw new AssertionError("no alarm for " + service.getName());
	}

	private Notification posted(int id) {
		NotificationManager manager = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 10 && shadowOf(manager).getNotification(id) == null; i++) {
			run.follow();
		}
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void offlineSaveThenReadWithoutServer() throws Exception {
		open(run, "appygeekchina://flow?regionid=1&tagid=2022&tagname=Food&source=test", FlowActivity.class);
		// the offline settings: the favourite topic China, saved with its images
		run.launch(new Intent(run.app, OfflineActivity.class));
		Preferences.getSharedPreferences(run.app).edit().putString("offline_topics", "2001").commit();
		run.activity.finish();
		fireAlarm(OfflineService.class);
		assertEquals("Your articles are ready to read offline", posted(654321).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(run.server.getLog().toString().contains("Tags=2001&SortBy=1&VideoOnly=0&BottomArticleId=0&PageSize=20&OneFeed=0&Edito=0&Social=0&Source=offline"));
		assertTrue(run.server.getLog().toString().contains("a17-0"));
		run.server.stop();
		open(run, "appygeekchina://news?regionid=1&articleid=17&tagid=2001&tagname=China&source=test", NewsActivity.class);
		assertTrue(run.texts().contains("New subway line cuts commute by half"));
		assertNotNull(((ImageView) ArticleJobsTest.find(run.activity.getWindow().getDecorView(), R.id.img)).getDrawable());
	}

	@Test
	public void notificationOfANewArticleInAFollowedTopic() throws Exception {
		open(run, "appygeekchina://flow?regionid=1&tagid=2001&tagname=China&source=test", FlowActivity.class);
		shadowOf(run.activity).clickMenuItem(R.id.notifs);
		// the user's setting "Silent at night" off, so that the poll doesn't depend on the hour
		Preferences.getSharedPreferences(run.app).edit().putBoolean("notifs_silent", false).commit();
		// the server publishes a new article in the topic
		String data;
		try (InputStream in = CmsServer.class.getResourceAsStream("data.xml")) {
			data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		data = data.replace("</cms>", "<article id=\"40\" region=\"1\" provider=\"7\" topics=\"2001\" date=\"2024-05-09T07:00:00\" title=\"Lanterns light up the old town\"><text>Thousands of lanterns line the streets.</text></article></cms>");
		int port = run.server.getPort();
		run.server.stop();
		later = CmsServer.start(port, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		fireAlarm(NotificationService.class);
		Notification notif = posted(2001 | 0x80000000);
		assertEquals("Lanterns light up the old town", notif.extras.getString(Notification.EXTRA_TITLE));
		// its "Save" action runs the ServiceActivity "save" command
		run.launch(shadowOf(notif.actions[1].actionIntent).getSavedIntent());
		assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
		// its click opens the article
		runService(shadowOf(notif.contentIntent).getSavedIntent());
		reach(run, NewsActivity.class);
		assertTrue(run.texts().contains("Lanterns light up the old town"));
	}
}
