/*
 * Registers the plugin with BlinkFeed through the @BlinkFeedPlugin annotation, naming its label,
 * icon and the provider classes for BI, filters, identity, subscribe intent and timeline; the
 * class body is empty.
 */
package com.htc.blinkfeed.plugin;

import com.cmcm.adsdk.R;
import com.htc.blinkfeed.annotation.BlinkFeedPlugin;

@BlinkFeedPlugin(
        BIProvider = NRBIProvider.class,
        filterProvider = NRFilterProvider.class,
        icon = R.drawable.icon,
        identityProvider = NRIdentityProvider.class,
        label = R.string.app_name,
        name = "NewsRepublic",
        subscribeIntentProvider = NRSubscribeIntentProvider.class,
        timelineProvider = NRTimelineProvider.class
)
public class NRPlugin {
}
