// Stand-in for the Flurry (Yahoo) ads SDK's FlurryAdErrorType: the step an ad failed at.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
	FETCH
}
