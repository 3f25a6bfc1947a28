/*
 * Reads the platform's ANDROID_ID setting and caches it; getAndroidDeviceId returns null until
 * readCurrentValues has run.
 */
package com.video.adsdk.internal.checker;

import android.content.Context;
import android.provider.Settings;

import com.video.adsdk.interfaces.AndroidDeviceIdChecker;

public class ADAndroidDeviceIdChecker implements AndroidDeviceIdChecker {

	private Context context;
	private String deviceId;

	public ADAndroidDeviceIdChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean readCurrentValues() {
		// Success is reported even when the setting is absent, so the cached id can still be null.
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return true;
	}

	@Override
	public String getAndroidDeviceId() {
		return deviceId;
	}

}
