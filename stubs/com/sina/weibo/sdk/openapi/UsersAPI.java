// Stand-in for the Weibo SDK's UsersAPI: the request goes through AsyncWeiboRunner, which can't reach Weibo.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class UsersAPI {
	private final Context m_context;
	private final String m_appKey;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		m_context = context;
		m_appKey = appKey;
	}

	public void show(long uid, RequestListener listener) {
		// The access token is never added here, unlike the SDK, which sends it with each call.
		WeiboParameters params = new WeiboParameters(m_appKey);
		params.put("uid", Long.toString(uid));
		new AsyncWeiboRunner(m_context).requestAsync("https://api.weibo.com/2/users/show.json", params, "GET", listener);
	}
}
