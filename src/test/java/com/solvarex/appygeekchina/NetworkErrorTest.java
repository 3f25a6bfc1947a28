package com.solvarex.appygeekchina;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the server down and no network, the app takes its own network-error path and shows the error's label. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {
	@Test
	public void startWithTheServerDown() throws Exception {
		AppStart run = new AppStart();
		// Stopped before launch, so no request reaches a server.
		run.server.stop();
		// and the device has no network
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device report that it is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		run.launch(AppStart.launcher());
		// The finally block closes the run even when an assertion fails.
		try {
			// The app stays on the splash screen with its error dialog.
			assertTrue(run.activity instanceof SplashActivity);
			assertNotNull(run.dialog());
			assertTrue(run.texts().toString(), run.texts().contains(run.app.getString(R.string.dialog_error_title)));
			// the error's label, not its key (network_disconnected)
			assertTrue(run.texts().toString(), run.texts().contains("No network connection"));
		}
		finally {
			run.close();
		}
	}
}
