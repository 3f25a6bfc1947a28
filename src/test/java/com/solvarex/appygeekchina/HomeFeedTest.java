package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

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
		assertTrue(!run.texts().contains("A folding phone for the price of a mid-range one"));

		run.click("New subway line cuts commute by half");
		assertTrue(run.activity instanceof NewsActivity);
		assertTrue(run.texts().toString(), run.shows("Line 19 links the northern suburbs with the financial district in twenty minutes."));
		run.close();
	}
}
