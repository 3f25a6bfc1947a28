// Stand-in for Sony's SmartExtension notification API contract: where the host app keeps notification events.
// This host has no Sony host app, so nothing answers at that address.
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public class Notification {

	public interface Event {
		Uri URI = Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/event");
	}

	private Notification() {
	}
}
