package com.solvarex.appygeekchina;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Texts the layouts give to views the code never labels: the first-run wizard's buttons. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTextsTest {
	@Test
	public void firstRunWizardLabelsItsButtons() throws Exception {
		AppStart run = new AppStart();
		try {
			// the users outside the app's onboarding A/B test (half of them; the other half skips the wizard)
			com.solvarex.appygeekchina.test.Test.setType(run.app, -1);
			run.launch(AppStart.launcher());
			for (int i = 0; i < 10 && run.activity instanceof SplashActivity; i++) {
				run.follow();
			}
			assertTrue(run.activity.getClass().getName(), run.activity instanceof WizardActivity);
			assertTrue(run.texts().toString(), run.texts().containsAll(Arrays.asList("Create an account", "Sign in", "Later")));
		}
		finally {
			run.close();
		}
	}
}
