// Stand-in for Samsung's virtual-screen SDK entry: this host is not a Samsung device, so no feature is there.
package com.samsung.android.sdk.virtualscreen;

public class SVirtualScreen {

	public SVirtualScreen() {
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
