/*
 * Supplies push SDK entry points that do nothing: both ids are null, and requestPermissions runs
 * its callback at once.
 */
package com.sohu.push.helpers;

import android.content.Context;
import android.ext.app.Activity;

@SuppressWarnings("unused")
public class SohuPushSDK {

	public static void initialize(Context context) {}

	public static String getProductId() {
		return null;
	}

	public static String getClientId() {
		return null;
	}

	public static void requestPermissions(Activity activity, Runnable next) {
		next.run();
	}

	public static void onActivity(Context context, String activity) {}
	
}
