// Stand-in for the Weibo SDK's legacy AccountAPI: the request goes through AsyncWeiboRunner, which can't reach Weibo.
package com.sina.weibo.sdk.openapi.legacy;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class AccountAPI {
	private final Context m_context;
	private final String m_appKey;

	public AccountAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		m_context = context;
		m_appKey = appKey;
	}

	public void getUid(RequestListener listener) {
		new AsyncWeiboRunner(m_context).requestAsync("https://api.weibo.com/2/account/get_uid.json", new WeiboParameters(m_appKey), "GET", listener);
	}
}
