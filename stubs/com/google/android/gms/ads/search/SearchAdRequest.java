// Stand-in for the Google Mobile Ads SDK's SearchAdRequest (Ads for Search): the builder keeps nothing, since nothing is sent.
package com.google.android.gms.ads.search;

import android.location.Location;

public final class SearchAdRequest {

	private SearchAdRequest() {
	}

	public static final class Builder {

		public Builder setLocation(Location location) {
			return this;
		}

		public Builder setQuery(String query) {
			return this;
		}

		public Builder setCustomChannels(String channels) {
			return this;
		}

		public Builder setBackgroundGradient(int top, int bottom) {
			return this;
		}

		public Builder setHeaderTextColor(int color) {
			return this;
		}

		public Builder setHeaderTextSize(int size) {
			return this;
		}

		public Builder setDescriptionTextColor(int color) {
			return this;
		}

		public Builder setAnchorTextColor(int color) {
			return this;
		}

		public SearchAdRequest build() {
			return new SearchAdRequest();
		}
	}
}
