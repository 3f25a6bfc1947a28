// Stand-in for the Weibo SDK's Oauth2AccessToken: a token and when it expires.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String m_token;
	private long m_expiresTime;

	// expiresIn: seconds from now, as text (may be null)
	public Oauth2AccessToken(String token, String expiresIn) {
		m_token = token;
		if (!TextUtils.isEmpty(expiresIn)) {
			try {
				m_expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
			}
			catch (NumberFormatException e) {
				m_expiresTime = 0;
			}
		}
	}

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return new Oauth2AccessToken(null, null);
		}
		return new Oauth2AccessToken(values.getString("access_token"), values.getString("expires_in"));
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(m_token) && System.currentTimeMillis() < m_expiresTime;
	}

	public String getToken() {
		return m_token;
	}

	public long getExpiresTime() {
		return m_expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		m_expiresTime = expiresTime;
	}
}
