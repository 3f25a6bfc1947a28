package com.solvarex.appygeekchina;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the server down, the app takes its own network-error path. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {
	@Test
	public void startWithTheServerDown() throws Exception {
		AppStart run = new AppStart();
		run.server.stop();
		run.launch(AppStart.launcher());
		try {
			assertTrue(run.activity instanceof SplashActivity);
			assertNotNull(run.dialog());
			assertTrue(run.texts().toString(), run.texts().contains(run.app.getString(R.string.dialog_error_title)));
		}
		finally {
			run.close();
		}
	}
}
