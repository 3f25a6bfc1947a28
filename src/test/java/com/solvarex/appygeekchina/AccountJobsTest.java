/*
 * Drives the app from its launcher through Robolectric in three account and social tests, each
 * reaching Home through home() before anything else, since drawer and signIn read the shared home
 * and run fields. drawer picks a navigation entry by its text, fill types into the dialog on
 * screen and accepts it, and row and follow find a person in the people list. Every click is
 * followed by run.follow(), and the asserts then read run.activity, run.dialog() and run.texts().
 * close() releases run after each test.
 */
package com.solvarex.appygeekchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Core screens, jobs 5-6: account and social, from the launcher against the CMS replacement (stubs/cms data.xml). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Set by home(); null while a test has not reached it.
	 */
	private AppStart run;
	private HomeActivity home;

	/**
	 * The null check covers a test that failed before home() created the runner.
	 */
	@After
	public void close() {
		if (run != null)
			run.close();
	}

	private void home() throws Exception {
		run = new AppStart();
		com.solvarex.appygeekchina.test.Test.setType(run.app, 4);
		run.launch(AppStart.launcher());
		// At most five steps off the splash, so a splash that never moves on ends the loop; the
		// cast below then fails instead of hanging.
		for (int i = 0; i < 5 && run.activity instanceof SplashActivity; i++)
			run.follow();
		home = (HomeActivity) run.activity;
	}

	/**
	 * Needs home(); the entry's click leaves run on whatever screen the entry opens.
	 */
	private void drawer(String label) {
		home.openNavigationDrawer();
		// Idles the main looper 500 ms so the drawer's opening has run before its list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView list = (ListView) home.findViewById(R.id.drawer_list1);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are built from the adapter with no recycled view, so entries scrolled out of
			// sight are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (AppStart.texts(row).contains(label)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				run.follow();
				return;
			}
		}
		// Reached only when no row's texts contain the label.
		throw new AssertionError("no drawer entry " + label);
	}

	/** Fills the dialog on screen and presses OK. */
	private void fill(Object... fields) {
		// fields alternate view id and text, e.g. (R.id.email, "a", R.id.password, "b") fills two
		// boxes; an odd count throws an index error.
		Dialog dialog = run.dialog();
		for (int i = 0; i < fields.length; i += 2)
			((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		run.accept();
	}

	/**
	 * Returns the account screen the sign-in started from, which need not be run.activity
	 * afterwards.
	 */
	private AccountActivity signIn(String email, String password) {
		drawer("My account");
		AccountActivity account = (AccountActivity) run.activity;
		account.findViewById(R.id.connect).performClick();
		run.follow();
		fill(R.id.email, email, R.id.password, password);
		return account;
	}

	@Test
	public void registerSignInEditSignOut() throws Exception {
		home();
		drawer("My account");
		AccountActivity register = (AccountActivity) run.activity;
		// social sign-in: the Facebook and Weibo stand-ins report cancel, the app stays on its screen
		for (String provider : new String[] { "Facebook", "Weibo" }) {
			register.findViewById(R.id.chooser).findViewWithTag(provider).performClick();
			run.follow();
			// Points run back at the account screen so the next lookups search it.
			if (run.activity != register) // the stand-in's screen, cancelled
				run.activity = register;
			assertFalse(register.isFinishing());
			assertTrue(run.texts().contains("Connect with " + provider));
		}
		register.findViewById(R.id.create).performClick();
		run.follow();
		fill(R.id.firstname, "Lan", R.id.lastname, "Zhou", R.id.email, "zhou.lan@example.com", R.id.password, "jasmine");
		assertTrue(run.texts().toString(), run.texts().contains("Account created"));
		// Dismisses the confirmation, after which the profile shows the new name.
		run.accept();
		assertTrue(run.texts().toString(), run.texts().contains("Lan Zhou"));
		// edit the profile: the description, saved with the action bar's button
		((BaseActivity) run.activity).onItemSelected(R.id.edit);
		run.follow();
		AccountActivity edit = (AccountActivity) run.activity;
		((EditText) edit.findViewById(R.id.description)).setText("Reads about trains");
		edit.onClick(R.id.action);
		run.follow();
		// Once signed in, the drawer's account entry carries the user's name instead of "My
		// account".
		drawer("Lan Zhou");
		assertTrue(run.texts().toString(), run.texts().contains("Reads about trains"));
		// sign out, then in with a wrong and a right password
		((BaseActivity) run.activity).onItemSelected(R.id.edit);
		run.follow();
		run.activity.findViewById(R.id.disconnect).performClick();
		run.follow();
		signIn("zhou.lan@example.com", "jasmines");
		assertTrue(run.texts().toString(), run.texts().contains("The password is not right."));
		((android.app.AlertDialog) run.dialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		run.follow();
		signIn("zhou.lan@example.com", "jasmine");
		drawer("Lan Zhou");
		assertTrue(run.texts().toString(), run.texts().contains("Reads about trains"));
		// the password travels in the requests' bodies, not in their addresses
		assertFalse(run.server.getLog().toString().contains("jasmine"));
	}

	/** The row of the people list (Follow people) that shows this name. */
	private View row(String name) {
		// Only laid-out children are searched, unlike drawer, so the name must be in a visible
		// row.
		AdapterView<?> people = (AdapterView<?>) run.activity.findViewById(R.id.list);
		for (int i = 0; i < people.getChildCount(); i++)
			if (AppStart.texts(people.getChildAt(i)).contains(name))
				return people.getChildAt(i);
		throw new AssertionError(name + " not in " + run.texts());
	}

	private CheckedTextView follow(String name) {
		return (CheckedTextView) row(name).findViewById(R.id.follow);
	}

	@Test
	public void followUnfollowSuggestedAndFeed() throws Exception {
		home();
		signIn("wang.fang@example.com", "harbour");
		drawer("Follow people");
		assertTrue(AppStart.texts(row("Wei Li")).contains("Writes about phones and the web"));
		assertTrue(follow("Wei Li").isChecked()); // "follow" offered
		follow("Wei Li").performClick();
		run.follow();
		assertFalse(follow("Wei Li").isChecked());
		assertTrue(run.server.getLog().toString().contains("Social/AddFollowed"));
		follow("Wei Li").performClick();
		run.follow();
		run.accept(); // the app asks before it stops following
		assertTrue(follow("Wei Li").isChecked());
		assertTrue(run.server.getLog().toString().contains("Social/RemoveFollowed"));
		// suggested people
		AccountActivity people = (AccountActivity) run.activity;
		// Switches straight to tab index 2 without going through the tab widget.
		people.onTabChanged(2);
		run.follow();
		assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Jing Chen", "Reads everything about food")));
		AdapterView<?> list = (AdapterView<?>) people.findViewById(R.id.list);
		View row = row("Wei Li");
		// The row id passed is 0; the position comes from the list itself.
		list.performItemClick(row, list.getPositionForView(row), 0);
		run.follow();
		// Wei Li's profile and activity feed
		assertTrue(run.texts().toString(), run.texts().containsAll(List.of("Wei Li commented on an article", "How long does a phone battery really last?")));
	}

	@Test
	public void expertApplicationGoesThroughTheSurvey() throws Exception {
		home();
		signIn("wang.fang@example.com", "harbour");
		drawer("Follow people");
		run.click("Learn more");
		Activity expert = run.activity;
		expert.findViewById(R.id.apply).performClick();
		run.follow();
		// the survey in the in-app browser; its link leads to the address that the browser hands back
		WebView page = (WebView) AppStart.findClass(run.activity.getWindow().getDecorView(), WebView.class);
		String survey = shadowOf(page).getLastLoadedUrl();
		assertEquals(run.server.getUrl() + "/expert-survey", survey);
		// Fetches the survey page and takes its first href.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(run.page(survey));
		assertTrue(link.find());
		// Calls the browser's link handler directly, as a tap on that link would.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
		// The checks below are made once the app is back on the expert screen.
		run.back(expert);
		assertTrue(run.server.getLog().toString().contains("Social/RequestExpertStatus"));
		assertTrue(run.texts().toString(), run.shows("Your application has been sent"));
	}
}
