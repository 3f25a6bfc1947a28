// Stand-in for Sony's SmartExtension NotificationUtil: without a Sony host app no source is registered,
// so there is no source id and no event can be added.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class NotificationUtil {

	private NotificationUtil() {
	}

	public static long getSourceId(Context context, String extensionSpecificId) {
		return -1;
	}

	public static Uri addEvent(Context context, ContentValues eventValues) {
		return null;
	}
}
