/*
 * Saves a topic for offline reading and reads it back with the server stopped. The test opens the
 * Food flow and the offline settings, sets the offline topic list to 2001 and fires the
 * OfflineService alarm. It checks the ready notification, then the server log for the topic's item
 * request with Source=offline and for the a17-0 entry. Last, it opens article 17 with the server
 * down and expects its title and a drawable in its image view.
 */
package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.widget.ImageView;

import com.solvarex.appygeekchina.offline.OfflineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest extends BackgroundJobs {
	public OfflineJobTest() throws Exception {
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
		// With the server stopped, the article opened below can come only from what the job saved.
		run.server.stop();
		open(run, "appygeekchina://news?regionid=1&articleid=17&tagid=2001&tagname=China&source=test", NewsActivity.class);
		assertTrue(run.texts().contains("New subway line cuts commute by half"));
		assertNotNull(((ImageView) AppStart.find(run.activity.getWindow().getDecorView(), R.id.img)).getDrawable());
	}

}
