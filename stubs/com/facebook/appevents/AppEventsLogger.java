// Stand-in for the Facebook SDK's AppEventsLogger: accepts the events and sends nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
	}
}
