// Stand-in for the Weibo SDK's WeiboParameters: the parameters of an API request.
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private final String m_appKey;
	private final LinkedHashMap<String, String> m_params = new LinkedHashMap<String, String>();

	public WeiboParameters(String appKey) {
		m_appKey = appKey;
	}

	public void put(String key, String value) {
		m_params.put(key, value);
	}
}
