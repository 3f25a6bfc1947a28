/*
 * Opens Home through AppStart.home() and walks its screens against the harness server's fixed
 * content. The first test goes from Home to the China topic's FlowActivity and then to an
 * article's NewsActivity. It checks titles at each step, and checks that one title is absent from
 * the topic's flow. The second test switches Home's tabs by index, lets the slider's frames run
 * and follows on. It checks the One Feed request and then the Digest's section and article.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home feed, a topic opened from it, and an article opened from the topic. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
	@Test
	public void homeShowsTheFeedAndOpensATopicAndAnArticle() throws Exception {
		AppStart run = AppStart.home();
		assertTrue(run.activity instanceof HomeActivity);
		assertTrue(run.texts().toString(), run.texts().contains("Street food of Chengdu, from morning to night"));

		run.click("China");
		assertTrue(run.activity instanceof FlowActivity);
		assertTrue(run.texts().toString(), run.texts().contains("New subway line cuts commute by half"));
		// This title must not appear in the China topic's flow.
		assertTrue(!run.texts().contains("A folding phone for the price of a mid-range one"));

		run.click("New subway line cuts commute by half");
		assertTrue(run.activity instanceof NewsActivity);
		assertTrue(run.texts().toString(), run.shows("Line 19 links the northern suburbs with the financial district in twenty minutes."));
		run.close();
	}

	/** Home's other tabs, embedded as Home does: One Feed, then the Digest by sections, whose article opens. */
	@Test
	public void homeTabsShowOneFeedAndTheDigest() throws Exception {
		AppStart run = AppStart.home();
		HomeActivity home = (HomeActivity) run.activity;
		// Indexes 0 and 2 bring up One Feed and the Digest, as the assertions after each switch
		// check.
		home.onTabChanged(0);
		AppStart.frames(home.findViewById(R.id.slider));
		run.follow();
		assertTrue(run.server.getLog().toString(), run.server.getLog().stream().anyMatch(s -> s.contains("GetItems") && s.contains("OneFeed=1")));
		assertTrue(run.texts().toString(), run.texts().contains("Phone makers promise seven years of updates"));

		home.onTabChanged(2);
		AppStart.frames(home.findViewById(R.id.slider));
		run.follow();
		assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("World", "Leaders meet for the regional summit")));
		run.click("Leaders meet for the regional summit");
		assertTrue(run.activity instanceof NewsActivity);
		assertTrue(run.texts().toString(), run.shows("Leaders meet for the regional summit"));
		run.close();
	}
}
