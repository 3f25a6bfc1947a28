// Stand-in for the Facebook Audience Network SDK's ImpressionListener.
package com.facebook.ads;

public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
