package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home feed, a topic opened from it, and an article opened from the topic. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
	private AppStart m_run;

	@Before
	public void setUp() throws Exception {
		m_run = new AppStart();
	}

	@After
	public void tearDown() {
		m_run.close();
	}

	private void startHome() {
		m_run.launch(AppStart.launcher());
		if (m_run.activity instanceof WizardActivity) {
			m_run.activity.findViewById(R.id.later).performClick();
			m_run.follow();
		}
		assertTrue(m_run.activity instanceof HomeActivity);
	}

	@Test
	public void homeShowsTheFeedAndOpensATopicAndAnArticle() {
		startHome();
		assertTrue(m_run.texts().toString(), m_run.texts().contains("Street food of Chengdu, from morning to night"));

		m_run.click("China");
		assertTrue(m_run.activity instanceof FlowActivity);
		assertTrue(m_run.texts().toString(), m_run.texts().contains("New subway line cuts commute by half"));
		assertTrue(!m_run.texts().contains("A folding phone for the price of a mid-range one"));

		m_run.click("New subway line cuts commute by half");
		assertTrue(m_run.activity instanceof NewsActivity);
		assertTrue(m_run.texts().toString(), m_run.shows("Line 19 links the northern suburbs with the financial district in twenty minutes."));
	}
}
