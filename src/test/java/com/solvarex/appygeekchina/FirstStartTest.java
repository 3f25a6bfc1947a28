package com.solvarex.appygeekchina;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.ext.preference.Preferences;

import java.util.Arrays;

import com.solvarex.appygeekchina.test.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First start: the terms, the session, the wizard; a later start goes to Home. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	private AppStart m_run;

	@Before
	public void setUp() throws Exception {
		m_run = new AppStart();
	}

	@After
	public void tearDown() {
		m_run.close();
	}

	@org.junit.Test
	public void firstStartShowsTheTermsThenTheWizardAndLaterStartsGoHome() {
		// on a BlinkFeed device the terms of use come first
		Preferences.getSharedPreferences(m_run.app).edit().putBoolean("blinkfeed", true).commit();
		// a user outside the onboarding A/B test, who gets the wizard
		Test.setType(m_run.app, -1);
		m_run.launch(AppStart.launcher());
		assertNotNull(m_run.dialog());
		assertTrue(m_run.texts().toString(), m_run.shows(m_run.app.getString(R.string.disclaimer_cgu_message)));
		m_run.accept();
		assertTrue(m_run.activity instanceof WizardActivity);
		assertTrue(m_run.texts().toString(), m_run.texts().containsAll(Arrays.asList("Create an account", "Sign in", "Later")));
		assertTrue(m_run.server.getLog().toString().contains("/Config/GetSession"));

		m_run.activity.findViewById(R.id.later).performClick();
		m_run.follow();
		m_run.launch(AppStart.launcher());
		assertTrue(m_run.activity instanceof HomeActivity);
	}
}
