/*
 * Follows a notification from poll to article. The test opens the China topic's flow, taps its
 * notifications menu item and turns off the silent-at-night setting. It then restarts the content
 * server on the same port with its data file plus one new article in topic 2001. Firing the
 * NotificationService alarm posts a notification, looked up by id, whose title is the new
 * article's. Its second action and its content intent are then replayed to check the save toast
 * and the opening of NewsActivity; run, later, fireAlarm, posted and runService come from
 * BackgroundJobs.
 */
package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.open;
import static com.solvarex.appygeekchina.AppStart.reach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.ext.preference.Preferences;

import com.solvarex.appygeekchina.notifs.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cmsstub.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest extends BackgroundJobs {
	public NotificationJobTest() throws Exception {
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
		// The new article goes just before the closing cms tag, so the existing items stay in the
		// data.
		data = data.replace("</cms>", "<article id=\"40\" region=\"1\" provider=\"7\" topics=\"2001\" date=\"2024-05-09T07:00:00\" title=\"Lanterns light up the old town\"><text>Thousands of lanterns line the streets.</text></article></cms>");
		int port = run.server.getPort();
		run.server.stop();
		// The new server takes the old one's port, so the addresses the app already uses reach it.
		later = CmsServer.start(port, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		fireAlarm(NotificationService.class);
		// The id is the topic id with the top bit set: 2001 | 0x80000000 is -2147481647 as an int.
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
