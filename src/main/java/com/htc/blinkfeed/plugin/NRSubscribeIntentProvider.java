/*
 * Answers BlinkFeed's request for a subscribe URI with the "catalog" page URI from Utils.getUri,
 * using the context set through @Inject.
 */
package com.htc.blinkfeed.plugin;

import android.content.Context;

import com.htc.blinkfeed.Blinkfeed;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.provider.SubscribeIntentProvider;

public class NRSubscribeIntentProvider implements SubscribeIntentProvider {

    @Inject(name = "context")
    public Context m_context;

    public String getSubscribeIntentURI() {
        Blinkfeed.debug("SubscribeIntentProvider.getSubscribeIntentURI()");
        return Utils.getUri(m_context, "catalog");
    }
}
