// Stand-in for the AppsFlyer attribution SDK's AppsFlyerLib: accepts the calls and sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public final class AppsFlyerLib {
	private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return INSTANCE;
	}

	public void startTracking(Application application, String devKey) {
	}

	public void onReceive(Context context, Intent intent) {
	}
}
