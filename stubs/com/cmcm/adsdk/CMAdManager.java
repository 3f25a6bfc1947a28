// Stand-in for the Cheetah Mobile ad SDK's CMAdManager: keeps the application context and does nothing else.
package com.cmcm.adsdk;

import android.content.Context;

public final class CMAdManager {
	private static Context m_context;

	private CMAdManager() {
	}

	public static void applicationInit(Context context, String appId, String channelId) {
		m_context = context.getApplicationContext();
	}

	public static Context getContext() {
		return m_context;
	}
}
