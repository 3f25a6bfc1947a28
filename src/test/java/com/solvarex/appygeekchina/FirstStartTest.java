/*
 * Checks the first start of the app and what a later start does. Each test gets a fresh AppStart
 * in setUp, closed in tearDown. The first sets the BlinkFeed preference, accepts the terms dialog,
 * lands on the wizard, skips it, relaunches to reach Home, then launches with an "intent" extra
 * naming DebugActivity and expects no such screen. The second swipes the wizard with no topic
 * picked to get a warning, picks two topics and clicks the second again, then expects only the
 * first among Home's favorites.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.ext.preference.Preferences;
import android.ext.widget.ViewSlider;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.test.Test;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
		// The preference and type must be written before launch, since the start reads them.
		m_run.launch(AppStart.launcher());
		assertNotNull(m_run.dialog());
		assertTrue(m_run.texts().toString(), m_run.shows(m_run.app.getString(R.string.disclaimer_cgu_message)));
		m_run.accept();
		// Accepting the terms leads to the wizard, not Home.
		assertTrue(m_run.activity instanceof WizardActivity);
		assertTrue(m_run.texts().toString(), m_run.texts().containsAll(Arrays.asList("Create an account", "Sign in", "Later")));
		assertTrue(m_run.server.getLog().toString().contains("/Config/GetSession"));

		m_run.activity.findViewById(R.id.later).performClick();
		m_run.follow();
		// A second launch with the same runner skips terms and wizard.
		m_run.launch(AppStart.launcher());
		assertTrue(m_run.activity instanceof HomeActivity);
		// the launcher's splash starts no intent that another app hands it
		m_run.launch(AppStart.launcher().putExtra("intent", new Intent(m_run.app, DebugActivity.class)));
		assertNull(m_run.last(DebugActivity.class));
	}

	@org.junit.Test
	public void wizardWithTopicsKeepsThePickedOnes() {
		// the onboarding A/B type with topic picking
		Test.setType(m_run.app, 2);
		m_run.launch(AppStart.launcher());
		WizardActivity wizard = (WizardActivity) m_run.activity;
		wizard.findViewById(R.id.start).performClick();
		m_run.follow();
		// swiping on with no topic picked warns, and the wizard stays
		ViewSlider slider = (ViewSlider) wizard.findViewById(R.id.slider);
		// A leftward drag from x 300 to 20, 280 pixels, at a fixed height.
		swipe(slider, MotionEvent.ACTION_DOWN, 300);
		swipe(slider, MotionEvent.ACTION_MOVE, 200);
		swipe(slider, MotionEvent.ACTION_MOVE, 20);
		swipe(slider, MotionEvent.ACTION_UP, 20);
		// Lets the slider's animation run so the toast and the page it settles on are known.
		AppStart.frames(slider);
		assertEquals(wizard.getString(R.string.wizard_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(wizard.isFinishing());

		GridView topics = (GridView) wizard.findViewById(R.id.results);
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			// Names come from the adapter's items, so the test does not depend on which topics the
			// data holds.
			names[i] = ((Tag) topics.getItemAtPosition(i)).name;
			m_run.click(names[i]);
		}
		// A second click on the same topic unpicks it, leaving only names[0].
		m_run.click(names[1]);
		// continue, then skip signing in
		wizard.findViewById(R.id.done).performClick();
		AppStart.frames(slider);
		wizard.findViewById(R.id.later).performClick();
		m_run.follow();
		assertTrue(m_run.activity instanceof HomeActivity);
		List<Tag> favorites = ((HomeActivity) m_run.activity).getFavorites();
		assertEquals(1, favorites.size());
		assertEquals(names[0], favorites.get(0).name);
	}

	/**
	 * Down time and event time are both now, y is 400 and meta state 0; each call makes a new
	 * event with its own down time.
	 */
	private static void swipe(ViewSlider slider, int action, float x) {
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 400, 0));
	}
}
