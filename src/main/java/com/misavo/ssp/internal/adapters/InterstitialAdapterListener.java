/*
 * Callbacks for an interstitial's lifecycle, clicks, errors and video progress. The start, stop,
 * click, error, impression and log callbacks carry the adapter, and the rest take no arguments;
 * InterstitialAdapterReceiver calls one method for each matched broadcast action.
 */
package com.misavo.ssp.internal.adapters;

import com.misavo.ssp.internal.AdLog;
import com.misavo.ssp.internal.AdLogType;

/**
 * Listener for Interstitial adapters
 *
 */
public interface InterstitialAdapterListener {
    public void onAdStarted(InterstitialAdapter adapter);
    public void onAdStopped(InterstitialAdapter adapter);
    /**
     * handledByPlayer comes from a broadcast extra that defaults to true when it is absent.
     */
    public void onAdClickThrough(InterstitialAdapter adapter, String url, boolean handledByPlayer);
    public void onAdError(InterstitialAdapter adapter, AdLogType errorType);
    public void onAdImpression(InterstitialAdapter adapter);
    public void onAdSkipped();
    public void onAdSkippableStateChange();
    public void onAdLinearChange();
    public void onAdDurationChange();
    public void onAdExpandedChange();
    public void onAdVideoFirstQuartile();
    public void onAdVideoMidpoint();
    public void onAdVideoThirdQuartile();
    public void onAdVideoComplete();
    public void onAdUserAcceptInvitation();
    public void onAdPaused();
    public void onAdPlaying();
    public void onAdLog(InterstitialAdapter adapter, AdLog adLog);
}
