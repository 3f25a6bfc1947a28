/*
 * Checks that Google+ is offered in neither the sign-in chooser of the account screen nor the
 * friends screen, while the Facebook entries are. Options are found by view tag in the chooser and
 * by shown text on the friends screen.
 */
package com.solvarex.appygeekchina.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.ext.content.IntentUtils;
import android.view.View;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.AppStart;
import com.solvarex.appygeekchina.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google+ (PlusClient): Play services' stand-in says they are missing, so neither the sign-in chooser nor the friends list offers it. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	@Test
	public void googlePlusIsNotOffered() throws Exception {
		AppStart run = AppStart.home();
		// AccountActivity with no extras is the sign-in screen holding the chooser.
		AccountActivity signIn = (AccountActivity) run.launch(new Intent(run.app, AccountActivity.class));
		View chooser = signIn.findViewById(R.id.chooser);
		assertNotNull(chooser.findViewWithTag("Facebook"));
		// Options are matched by view tag, so a Google option with another tag would not be caught
		// here.
		assertNull(chooser.findViewWithTag("Google"));

		Intent friends = new Intent(run.app, AccountActivity.class);
		IntentUtils.putExtra(friends, "arg0", 3);
		IntentUtils.putExtra(friends, "arg1", 2);
		// The same extras as the friends screen of the analytics test, arg0 3 and arg1 2.
		run.launch(friends);
		assertTrue(run.texts().toString(), run.shows("Connect to Facebook"));
		assertFalse(run.texts().toString(), run.shows("Connect to Google+"));
		run.close();
	}
}
