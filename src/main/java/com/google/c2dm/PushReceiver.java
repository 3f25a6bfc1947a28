/*
 * Handles C2DM broadcasts by action and ignores any other action. A registration result stores or
 * clears the id under "registrationId" in the "c2dm" preferences. A received message is handed on,
 * with all its extras, to NotificationService as a "notifs.intent.action.PUSH" service start.
 */
package com.google.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.os.BundleUtils;
import android.ext.preference.Preferences;
import android.os.Bundle;
import android.util.Log;

import com.solvarex.appygeekchina.notifs.NotificationService;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String registrationId = intent.getStringExtra("registration_id");
			// Only the presence of the "unregistered" extra matters here, not its value.
			boolean unregistered = intent.getStringExtra("unregistered") != null;
			String errorMessage = intent.getStringExtra("error");

			onRegistrationResult(context, registrationId, unregistered, errorMessage);
		} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			onMessageReceived(context, intent.getExtras());
		}
	}

	private void onRegistrationResult(Context context, String registrationId,
									  boolean unregistered, String errorMessage) {
		// An error wins over both outcomes, and the stored id is then left as it was.
		if (errorMessage != null) {
			Log.e("PushReceiver", errorMessage);
		} else if (!unregistered) {
			Log.d("PushReceiver", "Registered (registration_id=" + registrationId + ")");
			setRegistrationId(context, registrationId);
		} else {
			Log.d("PushReceiver", "Unregistered");
			// Android treats putString with a null value as removing the key, so this clears the
			// saved id.
			setRegistrationId(context, null);
		}
	}

	private void onMessageReceived(Context context, Bundle msg) {
		Log.d("PushReceiver", "Received message (msg=" + BundleUtils.toString(msg) + ")");

		Intent intent = new Intent(context, NotificationService.class);
		intent.setAction("notifs.intent.action.PUSH");
		// Every extra is copied, so the service gets the push payload unchanged.
		intent.putExtras(msg);

		context.startService(intent);
	}

	private static SharedPreferences getSharedPreferences(Context context, String name) {
		return Preferences.getSharedPreferences(context, name);
	}

	private static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = getSharedPreferences(context, "c2dm").edit();

		editor.putString("registrationId", registrationId);
		// apply writes asynchronously and does not block the receiver.
		editor.apply();
	}
}
