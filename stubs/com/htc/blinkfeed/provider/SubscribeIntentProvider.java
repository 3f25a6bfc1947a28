// Stand-in for the HTC BlinkFeed SDK's SubscribeIntentProvider: where the host sends the user to subscribe.
package com.htc.blinkfeed.provider;

public interface SubscribeIntentProvider {
	String getSubscribeIntentURI();
}
