// Stand-in for the Weibo SDK's AuthInfo: the app key, redirect URL and scope of a sign-in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private final String m_appKey;
	private final String m_redirectUrl;
	private final String m_scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		m_appKey = appKey;
		m_redirectUrl = redirectUrl;
		m_scope = scope;
	}
}
