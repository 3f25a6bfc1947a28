// Stand-in for the Adjust attribution SDK's AdjustReferrerReceiver (install referrer): accepts the intent, sends nothing.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
