// Stand-in for the Google Mobile Ads SDK's AdSize: the banner sizes the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int m_width;
	private final int m_height;

	public AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}
}
