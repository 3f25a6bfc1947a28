/*
 * Feeds links to the app through AppStart.open, which is given the activity class each link must
 * reach, then checks a text of the opened screen. The links cover the app scheme's news, flow,
 * catalog and follow-people hosts and an http article link. That http link carries the same
 * regionid, articleid, tagid and tagname parameters as the news link.
 */
package com.solvarex.appygeekchina;

import static com.solvarex.appygeekchina.AppStart.open;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app's links: its own scheme (news, flow, catalog, account) and web article links. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
	private final AppStart run;

	public LinkJobsTest() throws Exception {
		run = new AppStart();
	}

	@After
	public void close() {
		run.close();
	}

	@Test
	public void linksOpenTheirScreens() {
		open(run, "appygeekchina://news?regionid=1&articleid=15&tagid=2022&tagname=Food&source=test", NewsActivity.class);
		assertTrue(run.texts().contains("Street food of Chengdu, from morning to night"));
		open(run, "appygeekchina://flow?regionid=1&tagid=2023&tagname=Sport&source=test", FlowActivity.class);
		assertTrue(run.texts().containsAll(Arrays.asList("Sport", "Dragon boat race: the highlights")));
		open(run, "appygeekchina://catalog?source=test", CatalogActivity.class);
		assertTrue(run.texts().containsAll(Arrays.asList("News", "Tech", "Lifestyle")));
		open(run, "http://www.appygeek.example/Web/Article?regionid=1&articleid=34&tagid=2002&tagname=World", NewsActivity.class);
		assertTrue(run.texts().contains("Trade talks resume after a two-month pause"));
		// a tab past the shown ones opens the first
		open(run, "appygeekchina://follow-people?tab=7&source=test", AccountActivity.class);
		assertTrue(run.texts().containsAll(Arrays.asList("Follow people", "Experts")));
	}
}
