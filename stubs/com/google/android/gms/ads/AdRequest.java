// Stand-in for the Google Mobile Ads SDK's AdRequest: the builder keeps nothing, since nothing is sent.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder setLocation(Location location) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
