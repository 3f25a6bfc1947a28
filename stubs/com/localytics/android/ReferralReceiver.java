// Stand-in for the Localytics analytics SDK's ReferralReceiver (install referrer): accepts the intent, sends nothing.
package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
