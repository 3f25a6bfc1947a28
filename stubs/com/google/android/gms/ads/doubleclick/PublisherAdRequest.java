// Stand-in for the Google Mobile Ads SDK's PublisherAdRequest (DoubleClick): the builder keeps nothing, since nothing is sent.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public Builder setLocation(Location location) {
			return this;
		}

		public Builder addCustomTargeting(String key, String value) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
