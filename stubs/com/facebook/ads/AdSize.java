// Stand-in for the Facebook Audience Network SDK's AdSize: the banner sizes the app asks for.
package com.facebook.ads;

public class AdSize {
	/**
	 * These sizes carry no width or height, unlike the SDK's, where BANNER_HEIGHT_50 is 50 high.
	 */
	public static final AdSize BANNER_HEIGHT_50 = new AdSize();
	public static final AdSize BANNER_HEIGHT_90 = new AdSize();
	public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();

	private AdSize() {
	}
}
