// Stand-in for the Yandex Mobile Ads SDK's AdRequest: the builder keeps nothing, since nothing is sent.
package com.yandex.mobile.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private Builder() {
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
