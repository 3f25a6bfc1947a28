// Stand-in for the Weibo SDK's LogoutAPI: the request goes through AsyncWeiboRunner, which can't reach Weibo.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI {
	private final Context m_context;
	private final String m_appKey;

	public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		m_context = context;
		m_appKey = appKey;
	}

	public void logout(RequestListener listener) {
		new AsyncWeiboRunner(m_context).requestAsync("https://api.weibo.com/oauth2/revokeoauth2", new WeiboParameters(m_appKey), "POST", listener);
	}
}
