// Stand-in for Google Play services' GoogleNowAuthState: the auth code or access token Google Now hands out.
package com.google.android.gms.search;

public class GoogleNowAuthState {
	private final String m_authCode;
	private final String m_accessToken;

	public GoogleNowAuthState(String authCode, String accessToken) {
		m_authCode = authCode;
		m_accessToken = accessToken;
	}

	public String getAuthCode() {
		return m_authCode;
	}

	public String getAccessToken() {
		return m_accessToken;
	}
}
