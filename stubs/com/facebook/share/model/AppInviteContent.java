// Stand-in for the Facebook SDK's AppInviteContent: what an app invite would carry.
package com.facebook.share.model;

public final class AppInviteContent {

	public static class Builder {
		private String m_applinkUrl;

		public Builder setApplinkUrl(String applinkUrl) {
			m_applinkUrl = applinkUrl;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(m_applinkUrl);
		}
	}

	private final String m_applinkUrl;

	private AppInviteContent(String applinkUrl) {
		m_applinkUrl = applinkUrl;
	}
}
