package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.findClass;
import static com.solvarex.appygeekchina.AppStart.open;
import static com.solvarex.appygeekchina.AppStart.reach;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvarex.appygeekchina.advert.AdvertTest;
import com.solvarex.appygeekchina.cms.News;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screens' extras: the tutorials and the ad places. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	private final AppStart run;

	public ScreenJobsTest() throws Exception {
		run = new AppStart();
	}

	@After
	public void close() {
		run.close();
	}

	/** Starts the app from the launcher until it has had the given number of sessions. */
	static void sessions(AppStart run, int count) {
		// Each launch from the launcher counts as a session. A count that is already reached
		// launches nothing.
		while (SplashActivity.getSessionCount(run.app) < count) {
			run.launch(AppStart.launcher());
			reach(run, BaseActivity.class);
			// A first-run wizard is dismissed with Later, so the loop can launch again.
			if (run.activity instanceof WizardActivity) {
				run.activity.findViewById(R.id.later).performClick();
				run.follow();
			}
		}
	}

	@Test
	public void newsTutorialShowsOnce() {
		// After three sessions, the article opens with the tutorial on top.
		sessions(run, 3);
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", TutorialActivity.class);
		assertEquals(6, run.activity.getIntent().getExtras().get("arg0"));
		// the tutorial covers the article, which Android pauses
		Activity news = run.activities.get(run.activities.size() - 2);
		assertTrue(news instanceof NewsActivity);
		new Instrumentation().callActivityOnPause(news);
		run.activity.onBackPressed();
		run.follow();
		// A second opening goes straight to the article, because the tutorial shows only once.
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
	}

	@Test
	public void adPlaces() {
		// DebugActivity's test ads for the interstitial, the banner and the native ads
		AdvertTest.setTestId(run.app, 0, 99);
		AdvertTest.setTestId(run.app, 1, 99);
		AdvertTest.setTestId(run.app, 128, 99);
		// the first sessions of a user are free of ads
		sessions(run, 3);
		// The fourth launch is the first that may show ads. The splash carries the interstitial.
		run.launch(AppStart.launcher());
		assertTrue(run.activity instanceof SplashActivity);
		assertTrue(run.texts().contains("TEST AD"));
		// Clicking the interstitial's image lets the start go on to Home.
		findClass(run.activity.findViewById(R.id.interstitial), ImageView.class).performClick();
		run.follow();
		assertNotNull(run.last(HomeActivity.class));
		open(run, "appygeekchina://flow?regionid=1&tagid=2001&tagname=China&source=test", BaseActivity.class);
		Activity flow = run.last(FlowActivity.class);
		assertTrue(AppStart.texts(flow.findViewById(R.id.banner)).contains("TEST AD"));
		// native ads are fetched ahead: the flow's next opening has one
		open(run, "appygeekchina://flow?regionid=1&tagid=2001&tagname=China&source=test", BaseActivity.class);
		assertEquals(Arrays.asList("Test title"), nativeAds(run.last(FlowActivity.class)));
		// a network's stand-in for the banner and the native ads: no fill, the flow shows its articles
		AdvertTest.setTestId(run.app, 1, 1);
		AdvertTest.setTestId(run.app, 128, 1);
		open(run, "appygeekchina://flow?regionid=1&tagid=2002&tagname=World&source=test", BaseActivity.class);
		flow = run.last(FlowActivity.class);
		assertFalse(AppStart.texts(flow.findViewById(R.id.banner)).contains("TEST AD"));
		assertEquals(Arrays.asList(), nativeAds(flow));
		assertTrue(AppStart.texts(flow.getWindow().getDecorView()).contains("Leaders meet for the regional summit"));
	}

	/**
	 * Titles of the native ads in the flow's list, in list order. Articles with no ad are left
	 * out, and the list is empty when there are none.
	 */
	private static List<String> nativeAds(Activity flow) {
		AdapterView<?> list = (AdapterView<?>) findClass(flow.getWindow().getDecorView(), AdapterView.class);
		List<String> ads = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof News && ((News) list.getItemAtPosition(i)).ad != null) {
				ads.add(((News) list.getItemAtPosition(i)).ad.getTitle());
			}
		}
		return ads;
	}
}
