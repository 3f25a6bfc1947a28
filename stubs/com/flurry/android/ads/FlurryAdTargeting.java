// Stand-in for the Flurry (Yahoo) ads SDK's FlurryAdTargeting: keeps nothing, since nothing is sent.
package com.flurry.android.ads;

public final class FlurryAdTargeting {

	public void setLocation(float latitude, float longitude) {
	}
}
