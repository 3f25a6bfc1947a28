/*
 * Drives the secondary screens of an app started at its home screen (help, about and its hidden
 * game, subscription, slideshow, expert and profile) and checks which screen, dialog or page each
 * action reaches. Each test sets the run field from AppStart.home(), so the After method closes
 * whatever the test built. The flow helper builds a topic's FlowActivity intent, game opens About
 * and long-presses its logo, and assertPage fetches an address through the run and checks the
 * page's title tag.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.easter.EasterEgg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Assigned at the start of each test rather than in a constructor, since every test builds its
	 * own with AppStart.home().
	 */
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

	/**
	 * Builds a FlowActivity intent for one topic; the tag made from the id and name travels in the
	 * arg0 extra, with 0 and null as the last two arguments of Tag.makeTag.
	 */
	private Intent flow(int id, String name) {
		Intent intent = new Intent(run.app, FlowActivity.class);
		IntentUtils.putExtra(intent, "arg0", Tag.makeTag(run.app, id, name, 0, null));
		return intent;
	}

	@Test
	public void helpAndAboutTakeTheAppsPaths() throws Exception {
		run = AppStart.home();
		((BaseActivity) run.activity).onItemSelected(R.id.help);
		Activity help = run.follow();
		// the FAQ is Helpshift's own screen, which the app hands its metadata: the app opens none of its own
		Screens.click(run, "faq");
		// The FAQ click must leave the help screen on top, so the same activity object is still
		// current.
		assertSame(help, run.activity);
		Screens.click(run, "feedback");
		// The feedback row starts an activity with a URL as its data; the next started intent's
		// data string is that URL.
		assertPage("Feedback", shadowOf(run.app).getNextStartedActivity().getDataString());
		Screens.click(run, "about");
		assertTrue(run.follow() instanceof AboutActivity);
		// The message argument prints every text on screen when the version string is absent.
		assertTrue(run.texts().toString(), run.texts().contains("1.0.160519"));
		run.activity.findViewById(R.id.cgu).performClick();
		run.follow();
		// The terms open in a dialog; the last URL its WebView loaded must be the page titled
		// Terms of use.
		assertPage("Terms of use", shadowOf((WebView) AppStart.findClass(run.dialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		run.activity.findViewById(R.id.logo).performLongClick();
		View egg = run.activity.findViewById(android.R.id.content);
		// A long press on the logo must add the game view somewhere under the screen's content
		// view.
		assertNotNull(AppStart.findClass(egg, EasterEgg.class));
	}

	/** The address is a page of the CMS replacement, which serves it with this title. */
	private void assertPage(String title, String url) throws Exception {
		assertTrue(run.page(url).contains("<title>" + title + "</title>"));
	}

	@Test
	public void gameScoreIsListedOnTheNextOpen() throws Exception {
		run = AppStart.home();
		EasterEgg egg = game();
		// Both methods are private to EasterEgg, hence setAccessible; computeGapY takes a gap
		// index, and 0 asks for the first gap.
		Method bird = EasterEgg.class.getDeclaredMethod("computeBirdY"), gap = EasterEgg.class.getDeclaredMethod("computeGapY", int.class);
		bird.setAccessible(true);
		gap.setAccessible(true);
		// An off-screen bitmap the size of the game view, on which every pass of the inner loop
		// draws one frame.
		Canvas screen = new Canvas(Bitmap.createBitmap(egg.getWidth(), egg.getHeight(), Bitmap.Config.ARGB_8888));
		// Converts the 24 dp margin below into pixels, for example 24 × 2 = 48 px at density 2.
		float dip = run.app.getResources().getDisplayMetrics().density;
		// a player taps whenever the bird is below the first gap, until the game (on the real clock) is over; one who
		// loses before the first gap (a pause of the machine) plays again
		for (long end = System.currentTimeMillis() + 60000; egg.getScore() == 0 && System.currentTimeMillis() < end; ) {
			// The click on the licenses view is what starts each round; the inner loop then runs
			// while isStarted holds, sleeping 8 ms per frame.
			run.activity.findViewById(R.id.licenses).performClick();
			for (; egg.isStarted(); AppStart.sleep(8)) {
				// The tap rule: with density 2 and a first gap at y 400, the bound is 400 − 48 =
				// 352, so a bird at 340 gets a tap and one at 360 does not.
				if ((int) bird.invoke(egg) < (int) gap.invoke(egg, 0) - 24 * dip)
					egg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				egg.draw(screen);
			}
		}
		// A score above zero means the round got past at least one gap.
		assertTrue(egg.getScore() > 0);
		run.follow();
		((EditText) AppStart.findClass(run.dialog().getWindow().getDecorView(), EditText.class)).setText("ABC");
		// The name ABC is typed into the dialog's text field and accepted, which stores it with
		// the score.
		run.accept();
		game();
		run.activity.findViewById(R.id.cgu).performClick();
		run.follow();
		// After the game is reopened, the cgu click must reach a screen showing ABC; the message
		// lists every text on a miss.
		assertTrue(run.texts().toString(), run.shows("ABC"));
	}

	/** Opens About and its game (a long press on the logo). */
	private EasterEgg game() {
		run.launch(new Intent(run.app, AboutActivity.class));
		run.activity.findViewById(R.id.logo).performLongClick();
		run.follow();
		// The game is found by class anywhere under the window's decor view, not by id.
		return (EasterEgg) AppStart.findClass(run.activity.getWindow().getDecorView(), EasterEgg.class);
	}

	@Test
	public void subscriptionShowsNotSupported() throws Exception {
		run = AppStart.home();
		// Subscription is launched directly rather than reached through the home menu.
		run.launch(new Intent(run.app, SubscriptionActivity.class));
		assertTrue(run.texts().contains("Not subscribed"));
		assertTrue(run.texts().contains("Subscriptions are not supported on this device."));
		run.activity.findViewById(R.id.subscribe).performClick();
		run.follow();
		// The subscribe click must leave the status unchanged, as the screen has already said
		// subscriptions are not supported.
		assertTrue(run.texts().contains("Not subscribed"));
	}

	@Test
	public void otherScreensOpen() throws Exception {
		run = AppStart.home();
		run.launch(flow(2022, "Food"));
		// The slideshow is reached through the flow screen's options menu, so the flow for topic
		// 2022 is launched first.
		shadowOf(run.activity).clickMenuItem(R.id.slideshow);
		assertTrue(run.follow() instanceof SlideShowActivity);
		run.launch(new Intent(run.app, WhatIsAnExpertActivity.class));
		assertEquals(View.VISIBLE, run.activity.findViewById(R.id.apply).getVisibility());
		run.launch(new Intent(run.app, ProfileActivity.class));
		assertTrue(run.activity instanceof ProfileActivity);
		// The profile must still be running after launch, not finishing straight away.
		assertFalse(run.activity.isFinishing());
	}
}
