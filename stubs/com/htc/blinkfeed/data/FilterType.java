// Stand-in for the HTC BlinkFeed SDK's FilterType: one filter (topic) as the host shows it.
package com.htc.blinkfeed.data;

public class FilterType {
	private String m_id;
	private String m_category;
	private String m_label;
	private boolean m_defaultEnabled;
	private String m_iconUrl;
	private String m_flagUrl;

	public void setId(String id) {
		m_id = id;
	}

	public void setCategory(String category) {
		m_category = category;
	}

	public void setLabel(String label) {
		m_label = label;
	}

	public void setDefaultEnabled(boolean defaultEnabled) {
		m_defaultEnabled = defaultEnabled;
	}

	public void setIconUrl(String iconUrl) {
		m_iconUrl = iconUrl;
	}

	public void setFlagUrl(String flagUrl) {
		m_flagUrl = flagUrl;
	}
}
