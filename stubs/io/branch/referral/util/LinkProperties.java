// Stand-in for Branch's LinkProperties: what a short link would carry.
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {
	private final HashMap<String, String> m_controlParams = new HashMap<String, String>();
	private String m_feature;
	private String m_channel;

	/**
	 * Values are only stored: unlike Branch's LinkProperties, this stub has no getters.
	 */
	public LinkProperties addControlParameter(String key, String value) {
		m_controlParams.put(key, value);
		return this;
	}

	public LinkProperties setFeature(String feature) {
		m_feature = feature;
		return this;
	}

	public LinkProperties setChannel(String channel) {
		m_channel = channel;
		return this;
	}
}
