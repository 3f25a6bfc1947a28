// Stand-in for the Facebook SDK's AppLinkData: there is no deferred app link; the handler gets null
// (later on the main looper).
package com.facebook.applinks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {

	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Bundle m_arguments;

	private AppLinkData(Bundle arguments) {
		m_arguments = arguments;
	}

	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				handler.onDeferredAppLinkDataFetched(null);
			}
		});
	}

	public Bundle getArgumentBundle() {
		return m_arguments;
	}
}
