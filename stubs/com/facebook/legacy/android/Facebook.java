// Stand-in for the legacy Facebook SDK's Facebook client: keeps the token it is given; sign-in reports cancel
// (later on the main looper), and Graph requests fail, as this host cannot reach Facebook.
package com.facebook.legacy.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.legacy.Session;

import java.io.IOException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private final String m_appId;
	private final Session m_session = new Session();
	private String m_accessToken;
	private long m_accessExpires;

	public Facebook(String appId) {
		m_appId = appId;
	}

	public String getAppId() {
		return m_appId;
	}

	public void setAccessToken(String accessToken) {
		m_accessToken = accessToken;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public void setAccessExpires(long accessExpires) {
		m_accessExpires = accessExpires;
	}

	public long getAccessExpires() {
		return m_accessExpires;
	}

	public boolean isSessionValid() {
		return m_accessToken != null && (m_accessExpires == 0 || System.currentTimeMillis() < m_accessExpires);
	}

	public Session getSession() {
		return m_session;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				listener.onCancel();
			}
		});
	}

	/**
	 * This ignores the activity result, whereas the SDK completes a pending sign-in from it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		throw new IOException("Facebook is not reachable from this host: " + httpMethod + " " + graphPath);
	}

	/**
	 * This only forgets the token and its expiry. The legacy SDK's logout also calls Facebook to
	 * end the session.
	 */
	public void logout(Context context) {
		m_accessToken = null;
		m_accessExpires = 0;
	}
}
