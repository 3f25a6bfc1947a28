// Stand-in for the Twitter SDK's Twitter kit: sign-in through the Twitter app reports cancel
// (failure, later on the main looper); this host has no Twitter app to sign in with.
package com.twitter.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
	private final TwitterAuthConfig m_authConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		m_authConfig = authConfig;
	}

	public static void logIn(Activity activity, final Callback<TwitterSession> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				callback.failure(new TwitterException("Authorization canceled"));
			}
		});
	}
}
