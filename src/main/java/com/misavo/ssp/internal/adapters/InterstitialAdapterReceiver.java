/*
 * Turns local broadcasts about one interstitial into InterstitialAdapterListener calls. onReceive
 * strips any ':' suffix from the action, matches what remains against a fixed set of action
 * strings and forwards the event to the matching callback, reading extras for click, error and log
 * events. Nothing is forwarded while listener is null, and unmatched actions are ignored.
 * unregister removes the receiver from the LocalBroadcastManager of the stored context.
 */
package com.misavo.ssp.internal.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.misavo.ssp.internal.AdLog;
import com.misavo.ssp.internal.AdLogType;

public class InterstitialAdapterReceiver extends BroadcastReceiver {

    /**
     * Passed back as the source in every callback that takes an adapter.
     */
    private InterstitialAdapter adapter;
    private InterstitialAdapterListener listener;
    private Context context;

    public void unregister() {
        try {
            // Exceptions are swallowed, so a failed unregister does not stop the caller's
            // teardown.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception e) { }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Text from the first ':' onward is dropped, so "com.misavo.ads.interstitial.dismissed:42"
        // matches the dismissed action; an action with no ':' is used whole.
        String intentAction = intent.getAction().split(":")[0];
        if (listener != null && intentAction != null) {
            if ("com.misavo.ads.interstitial.clicked".equals(intentAction)) {
                String clickUrl = intent.getStringExtra("com.misavo.ads.interstitial.ad.click.url");
                // A missing extra reports the click as handled by the player.
                boolean playerHandlesClick = intent.getBooleanExtra("com.misavo.ads.interstitial.ad.player.handles.click", true);
                listener.onAdClickThrough(this.adapter, clickUrl, playerHandlesClick);
            } else if ("com.misavo.ads.interstitial.dismissed".equals(intentAction)) {
                listener.onAdStopped(this.adapter);
            } else if ("com.misavo.ads.interstitial.displayed".equals(intentAction)) {
                listener.onAdStarted(this.adapter);
            } else if ("com.misavo.ads.interstitial.impression.logged".equals(intentAction)) {
                listener.onAdImpression(this.adapter);
            } else if ("com.misavo.ads.interstitial.error".equals(intentAction)) {
                // The extra holds a serialized AdLogType; if the extra is missing, null is passed
                // to onAdError.
                AdLogType errorType = (AdLogType) intent.getSerializableExtra("com.misavo.ads.interstitial.ad.error");
                listener.onAdError(adapter, errorType);
            } else if ("com.misavo.ads.interstitial.ad.skipped".equals(intentAction)) {
                listener.onAdSkipped();
            } else if ("com.misavo.ads.interstitial.ad.skippable.state.change".equals(intentAction)) {
                listener.onAdSkippableStateChange();
            } else if ("com.misavo.ads.interstitial.ad.linear.change".equals(intentAction)) {
                listener.onAdLinearChange();
            } else if ("com.misavo.ads.interstitial.ad.duration.change".equals(intentAction)) {
                listener.onAdDurationChange();
            } else if ("com.misavo.ads.interstitial.ad.expanded.change".equals(intentAction)) {
                listener.onAdExpandedChange();
            } else if ("com.misavo.ads.interstitial.ad.video.first.quatile".equals(intentAction)) {
                listener.onAdVideoFirstQuartile();
            } else if ("com.misavo.ads.interstitial.ad.video.midpoint".equals(intentAction)) {
                listener.onAdVideoMidpoint();
            } else if ("com.misavo.ads.interstitial.ad.video.third.quatile".equals(intentAction)) {
                listener.onAdVideoThirdQuartile();
            } else if ("com.misavo.ads.interstitial.ad.video.complete".equals(intentAction)) {
                listener.onAdVideoComplete();
            } else if ("com.misavo.ads.interstitial.ad.user.accept.invitation".equals(intentAction)) {
                listener.onAdUserAcceptInvitation();
            } else if ("com.misavo.ads.interstitial.ad.paused".equals(intentAction)) {
                listener.onAdPaused();
            } else if ("com.misavo.ads.interstitial.ad.playing".equals(intentAction)) {
                listener.onAdPlaying();
            } else if ("com.misavo.ads.interstitial.ad.log".equals(intentAction)) {
                // The log action uses its own action string as the extra key for the AdLog.
                AdLog adLog = (AdLog) intent.getSerializableExtra("com.misavo.ads.interstitial.ad.log");
                listener.onAdLog(adapter, adLog);
            }
        }
    }
}
