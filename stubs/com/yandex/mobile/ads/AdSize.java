// Stand-in for the Yandex Mobile Ads SDK's AdSize: the banner sizes the app asks for.
package com.yandex.mobile.ads;

public final class AdSize {
	public static final AdSize BANNER_320x50 = new AdSize();
	public static final AdSize BANNER_300x250 = new AdSize();
	public static final AdSize BANNER_728x90 = new AdSize();

	private AdSize() {
	}
}
