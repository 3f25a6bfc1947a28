// Stand-in for the Facebook Audience Network SDK's MediaView: an empty view that plays nothing.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNativeAd(NativeAd ad) {
	}

	public void setAutoplay(boolean autoplay) {
	}
}
