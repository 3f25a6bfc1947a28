// Stand-in for the Weibo SDK's AsyncWeiboRunner: this host can't reach Weibo, so each request fails
// through its listener (later on the main looper).
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {

	public AsyncWeiboRunner(Context context) {
	}

	public void requestAsync(final String url, WeiboParameters params, final String httpMethod, final RequestListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				listener.onWeiboException(new WeiboException("Weibo is not reachable from this host: " + httpMethod + " " + url));
			}
		});
	}
}
