package com.solvarex.appygeekchina.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's answer to LocalActivityManager.startActivity (Home's embedded tabs): Robolectric's package manager lacks
 * the SDK-sandbox package name that Android 15 asks for; as on a device, the app's intents are no SDK-sandbox activity.
 * Registered for every run in robolectric.properties.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Both arguments are ignored, so the package manager is never asked for the SDK-sandbox
		// package name that it lacks.
		return false;
	}
}
