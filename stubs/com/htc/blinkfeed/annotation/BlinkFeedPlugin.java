// Stand-in for the HTC BlinkFeed SDK's plugin annotation: names a plugin's providers for the BlinkFeed host,
// which this host lacks.
package com.htc.blinkfeed.annotation;

import com.htc.blinkfeed.provider.BIProvider;
import com.htc.blinkfeed.provider.FilterProvider;
import com.htc.blinkfeed.provider.IdentityProvider;
import com.htc.blinkfeed.provider.SubscribeIntentProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BlinkFeedPlugin {
	Class<? extends BIProvider> BIProvider();
	Class<? extends FilterProvider> filterProvider();
	int icon();
	Class<? extends IdentityProvider> identityProvider();
	int label();
	String name();
	Class<? extends SubscribeIntentProvider> subscribeIntentProvider();
	Class<?> timelineProvider();
}
