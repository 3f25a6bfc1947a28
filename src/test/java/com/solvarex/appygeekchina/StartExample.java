package com.solvarex.appygeekchina;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the launcher activity, or the intent given by -Dstart.action, -Dstart.uri and
 * -Dstart.extras=key=value,..., accepts the terms, skips the first-run wizard, and prints each resumed activity and the
 * texts its window shows; -Dstart.tab=N then switches Home to its tab N. Not part of the test run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		AppStart run = new AppStart();
		try {
			Intent intent = AppStart.launcher();
			// Either property replaces the launcher intent. The action defaults to VIEW when only
			// a URI is given.
			if (System.getProperty("start.action") != null || System.getProperty("start.uri") != null) {
				intent = new Intent(System.getProperty("start.action", Intent.ACTION_VIEW));
				if (System.getProperty("start.uri") != null) {
					intent.setData(Uri.parse(System.getProperty("start.uri")));
				}
			}
			// Each pair is split on its first '=', so a value may itself hold '='. Entries without
			// '=', including the empty default, are skipped.
			for (String extra : System.getProperty("start.extras", "").split(",")) {
				if (extra.contains("=")) {
					intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
				}
			}
			run.launch(intent);
			print(run);
			// At most 3 splash dialogs are accepted, so a dialog that keeps coming back cannot
			// loop forever.
			for (int i = 0; i < 3 && run.activity instanceof SplashActivity && run.dialog() != null; i++) {
				run.accept();
				print(run);
			}
			if (run.activity instanceof WizardActivity) {
				// a user who skips the first-run wizard
				run.activity.findViewById(R.id.later).performClick();
				run.follow();
				print(run);
			}
			if (run.activity instanceof HomeActivity && System.getProperty("start.tab") != null) {
				// a user who switches to another tab of Home: 0 One Feed, 1 My topics, 2 Digest
				((HomeActivity) run.activity).onTabChanged(Integer.parseInt(System.getProperty("start.tab")));
				AppStart.frames(run.activity.findViewById(R.id.slider));
				run.follow();
				print(run);
			}
		}
		finally {
			run.close();
		}
	}

	private static void print(AppStart run) {
		// One header line names the resumed activity and whether a dialog is on top. Each text
		// then follows on its own line, with newlines flattened.
		System.out.println("== " + run.activity.getClass().getName() + (run.dialog() != null ? " (dialog shown)" : ""));
		for (String text : run.texts()) {
			System.out.println("   " + text.replace('\n', ' '));
		}
	}
}
