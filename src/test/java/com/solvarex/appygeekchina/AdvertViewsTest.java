package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.find;
import static com.solvarex.appygeekchina.AppStart.findClass;
import static com.solvarex.appygeekchina.AppStart.open;
import static com.solvarex.appygeekchina.AppStart.reach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The ad places of a flow and of an article (data.xml), after the first sessions of a user, which are free of ads. The
 * session's banner of a flow: its first network (Mocean, whose SDK stand-in reports no fill) gives way to the next one,
 * the app's test network, which shows its ad. A video article's preroll (MisaVo, no fill) gives way to its video
 * interstitial; an article's banner and affiliation. The test network fails one request in four: three are made here.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertViewsTest {
	@Test
	public void flowAndArticleAdPlaces() throws Exception {
		AppStart run = new AppStart();
		// Earlier sessions are counted first, because the first sessions of a user show no ads.
		ScreenJobsTest.sessions(run, 4);
		// a tutorial may cover the screens: the ads are looked for on the screens under it
		open(run, "appygeekchina://flow?regionid=1&tagid=2023&tagname=Sport&source=test", BaseActivity.class);
		// A tutorial may have covered the flow, so the flow screen is taken from the started list
		// rather than from run.activity.
		BaseActivity flow = (BaseActivity) run.last(FlowActivity.class);
		assertEquals(99, flow.getAdvert().id);
		assertNotNull(find(flow.findViewById(R.id.banner), "TEST AD"));
		// a video: the preroll reports no fill, the video interstitial shows; closed, the video plays
		run.preview(flow, "Dragon boat race: the highlights");
		reach(run, InterstitialActivity.class);
		Activity video = run.last(VideoActivity.class);
		assertTrue(ShadowLog.getLogsForTag("APPY").stream().anyMatch(log -> log.msg.startsWith("Requesting affiliation (MisaVo")));
		// the test network answers a second after the request
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		findClass(run.activity.findViewById(R.id.interstitial), ImageView.class).performClick();
		run.follow();
		// The interstitial has finished; its result goes to the video screen, which then plays.
		run.back(video);
		VideoView player = (VideoView) findClass(video.getWindow().getDecorView(), VideoView.class);
		assertEquals(run.server.getUrl() + "/v/12.mp4", shadowOf(player).getVideoPath());
		// an article: its own banner and its affiliation
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", BaseActivity.class);
		BaseActivity news = (BaseActivity) run.last(NewsActivity.class);
		assertEquals(99, news.getAdvert().id);
		assertNotNull(find(news.findViewById(R.id.banner), "TEST AD"));
		// The affiliation is looked up by id first, and then its ad text inside it.
		assertNotNull(find(find(news.getWindow().getDecorView(), R.id.affiliation), "TEST AD"));
		run.close();
	}
}
