package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.ext.content.IntentUtils;
import android.net.Uri;
import android.view.View;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.easter.EasterEgg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppStart run;

	@After
	public void close() {
		run.close();
	}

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
		Screens.click(run, "faq");
		assertEquals("Help center unavailable", ShadowToast.getTextOfLatestToast());
		Screens.click(run, "feedback");
		assertEquals(Uri.parse(API.getUrl("feedback")), shadowOf(run.app).getNextStartedActivity().getData());
		Screens.click(run, "about");
		assertTrue(run.follow() instanceof AboutActivity);
		assertTrue(run.texts().toString(), run.texts().contains("1.0.160519"));
		run.activity.findViewById(R.id.logo).performLongClick();
		View egg = run.activity.findViewById(android.R.id.content);
		assertTrue(findEgg(egg));
	}

	private static boolean findEgg(View view) {
		if (view instanceof EasterEgg) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (findEgg(((android.view.ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void subscriptionShowsNotSupported() throws Exception {
		run = AppStart.home();
		run.launch(new Intent(run.app, SubscriptionActivity.class));
		assertTrue(run.texts().contains("Not subscribed"));
		assertTrue(run.texts().contains("Subscriptions are not supported on this device."));
		run.activity.findViewById(R.id.subscribe).performClick();
		run.follow();
		assertTrue(run.texts().contains("Not subscribed"));
	}

	@Test
	public void otherScreensOpen() throws Exception {
		run = AppStart.home();
		run.launch(flow(2022, "Food"));
		shadowOf(run.activity).clickMenuItem(R.id.slideshow);
		assertTrue(run.follow() instanceof SlideShowActivity);
		run.launch(new Intent(run.app, WhatIsAnExpertActivity.class));
		assertEquals(View.VISIBLE, run.activity.findViewById(R.id.apply).getVisibility());
		run.launch(new Intent(run.app, ProfileActivity.class));
		assertTrue(run.activity instanceof ProfileActivity);
		assertFalse(run.activity.isFinishing());
	}
}
