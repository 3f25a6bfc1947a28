// Stand-in for Sony's SmartExtension ExtensionUtils.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class ExtensionUtils {

	private ExtensionUtils() {
	}

	// The resource's android.resource URI, which a host app could read.
	public static String getUriString(Context context, int resourceId) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
			.authority(context.getPackageName())
			.appendPath(Integer.toString(resourceId))
			.build()
			.toString();
	}
}
