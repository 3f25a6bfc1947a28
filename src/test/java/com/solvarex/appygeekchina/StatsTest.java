/*
 * Signs a user up by e-mail from the follow button of a friends screen, saves a favourite topic
 * and opens the profile, then checks the effects: a tracking POST in the server's request log, an
 * activity count on the profile, and which analytics log tags ShadowLog recorded. The type helper
 * fills a field of the dialog on top, and logged searches one tag's captured messages.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Analytics: a signed-in user's activity reaches the tracking service and shows on the profile; the SDK stand-ins take the calls. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
	/**
	 * Sets the text of the field with the given id inside the dialog on top.
	 */
	private static void type(AppStart run, int id, String text) {
		((EditText) run.dialog().findViewById(id)).setText(text);
	}

	/**
	 * True when any message logged under the tag contains the text; a tag never used gives an
	 * empty list and so false.
	 */
	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void activityReachesTrackingAndProfile() throws Exception {
		AppStart run = AppStart.home();
		Intent follow = new Intent(run.app, AccountActivity.class);
		IntentUtils.putExtra(follow, "arg0", 3);
		IntentUtils.putExtra(follow, "arg1", 2);
		run.launch(follow);
		// Climbs from the text Jing Chen through its parents until one holds a follow button,
		// which is that person's row.
		View row = (View) AppStart.find(run.activity.getWindow().getDecorView(), "Jing Chen").getParent();
		while (row.findViewById(R.id.follow) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.follow).performClick();
		run.follow();
		// The follow click asks for a sign-in; the e-mail choice opens the form filled below.
		AppStart.find(run.dialog().getWindow().getDecorView(), "Connect with e-mail").performClick();
		run.follow();
		type(run, R.id.firstname, "Xiao");
		type(run, R.id.lastname, "Ming");
		type(run, R.id.email, "xiao.ming@example.com");
		type(run, R.id.password, "secret1");
		run.accept();
		run.accept();

		Intent favorite = new Intent(run.app, ServiceActivity.class);
		IntentUtils.putExtra(favorite, "arg0", "favorite");
		IntentUtils.putExtra(favorite, "arg1", "2013");
		IntentUtils.putExtra(favorite, "arg2", "Games");
		run.launch(favorite);
		// Saving a favourite must send the activities to the tracking endpoint, found in the
		// server's request log.
		assertTrue(run.server.getLog().toString().contains("POST /tracking/Tracking/SetActivities?"));

		Intent profile = new Intent(run.app, AccountActivity.class);
		IntentUtils.putExtra(profile, "arg0", 1);
		run.launch(profile);
		// The profile screen, arg0 1, must count the one saved activity.
		assertTrue(run.texts().toString(), run.texts().contains("1 activity"));

		assertTrue(logged("FlurryAgent", "SAVE_FLOW=") && logged("FlurryAgent", "CREATE_ACCOUNT="));
		assertTrue(logged("Localytics", "Tagging event 'Topic Selection'") && logged("Localytics", "Tagging event 'Registration'"));
		// Neither of these two tags may have logged anything at all.
		assertFalse(ShadowLog.getLogsForTag("Adjust").size() > 0 || ShadowLog.getLogsForTag("AppsFlyer").size() > 0);
		run.close();
	}
}
