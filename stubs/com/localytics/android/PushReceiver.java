// Stand-in for the Localytics analytics SDK's PushReceiver: remembers the registration id of a GCM registration
// intent for Localytics.getPushRegistrationId() and sends nothing.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra("registration_id");
		if (id != null) {
			Localytics.m_pushRegistrationId = id;
		}
	}
}
