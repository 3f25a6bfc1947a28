/*
 * Plays a linear instream ad with a LinearRenderer inside a RelativeLayout container, optionally
 * overlaid by a SkinView that shows the ad count and a click button. initAd only stores its inputs
 * and reports the ad as loaded. startAd builds the views, parses timing from the stored JSON and
 * starts the ad; stopAd, skipAd and onDestroy stop it and tear it down. The timing getters return
 * -2 whenever a value is not yet known, such as before startAd sets adConfig.
 */
package com.misavo.ssp.internal.adapters;

import android.content.Context;
import android.widget.RelativeLayout;

import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.dto.AdTimingConfig;
import com.misavo.ssp.internal.dto.AdapterConfiguration;

import org.json.JSONObject;

/**
 * Linear instream adapter that plays the ad with its own renderer and skin view
 */
public class LinearInstreamAdapter extends InstreamAdAdapter {

    private Context context;
    private AdapterConfiguration configuration;
    private com.misavo.ssp.internal.adapters.view.SkinView skinView;
    private com.misavo.ssp.internal.adapters.view.LinearRenderer renderer;
    private AdTimingConfig adConfig;
    private RelativeLayout container;
    private int position;
    private int total;
    /**
     * -2 is the "unknown" value; it stays -2 until both the skip offset and the playback position
     * are non-negative.
     */
    private float skippableRemainingTime = -2f;
    private JSONObject adJson;

    public void addSkinView() {
        // Added only when configuration.isLayoutSkin() is false; it needs container, which startAd
        // creates just before calling this.
        if (!configuration.isLayoutSkin()) {
            skinView = new com.misavo.ssp.internal.adapters.view.SkinView(context, configuration);
            skinView.bind(this, 1, 1);
            container.addView(skinView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Added after the renderer and brought to front, so the skin sits above the video.
            skinView.bringToFront();
        }
    }

    @Override
    public float getAdDuration() {
        if (adConfig == null) { return -2; }
        // adDuration is inherited from BaseAdController; it is reported only once the renderer
        // exists and the value is positive.
        if (renderer != null && adDuration > 0) {
            return adDuration;
        }
        return -2;
    }

    @Override
    public float getAdRemainingTime() {
        if (renderer != null) {
            // Refreshed from the renderer on each call, so the value follows playback.
            adRemainingTime = renderer.getAdRemainingTimeInMS();
        }
        if (adConfig != null && adRemainingTime >= 0) {
            return adRemainingTime;
        }
        return -2;
    }

    @Override
    public float getAdSkippableRemainingTime() {
        if (adConfig == null) { return -2f; }
        int ts = adConfig.duration;
        // Example: with a percent offset, duration 30 and skipOffset 20 give 30*1000*20/100 = 6000
        // ms; an absolute skipOffset of 5 gives 5000 ms.
        if (adConfig.skipOffsetInPercent) {
            ts = ts * 1000 * adConfig.skipOffset / 100;
        } else {
            ts = adConfig.skipOffset * 1000;
        }
        int cts = renderer.getCurrentPositionInMS();
        // Example: ts 6000 and cts 2500 give 3500 ms, and once cts passes 6000 the result is -2; a
        // negative ts or cts keeps the previous value.
        if (ts>=0 && cts>=0) {
            skippableRemainingTime = ts - cts;
            //If remaining time is negative send -2 otherwise send the calculated value
            if(skippableRemainingTime < 0) {
                skippableRemainingTime = -2;
            }
        }
        return skippableRemainingTime;
    }

    public LinearInstreamAdapter() { }

    @Override
    public void initAd(Context context, JSONObject json, AdapterConfiguration adapterConfiguration, int position, int totalCount) {
        this.context = context;
        this.position = position;
        this.total = totalCount;
        this.adJson = json;
        this.configuration = adapterConfiguration;
        Debug.d("Initializing Facebook Ads SDK Adapter");
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public boolean isAdSkippable() {
        // A negative skipOffset, or no adConfig before startAd, means the ad cannot be skipped.
        return adConfig != null && adConfig.skipOffset >= 0;
    }

    /**
     * Try to unload Ad content
     */
    @Override
    public void onDestroy() {
        // Views are removed one by one and then all together, leaving the container empty before
        // it is dropped.
        if (container != null) {
            container.removeView(renderer);
            container.removeView(skinView);
            container.removeAllViews();
        }
        if (renderer != null) {
            renderer.setListener(null);
            renderer.release();
        }
        if (skinView != null) {
            skinView.hide();
        }
        skinView = null;
        container = null;
    }

    /**
     * Skips the ad if it is playing
     */
    @Override
    public void skipAd() {
        // Acts only while the renderer reports it is playing; the listener hears onAdSkipped
        // before the renderer stops.
        if (adConfig != null && renderer != null && renderer.isPlaying) {
            Debug.v("Pub app has skipped the ad");
            if (listener != null)
                listener.onAdSkipped();
            renderer.stop();
            if (skinView != null) {
                skinView.hide();
            }
        }
    }

    /**
     * Builds the ad views and starts the ad
     */
    @Override
    public void startAd() {
        // A new container is built on each call, but the renderer is kept across calls and created
        // only when null.
        container = new RelativeLayout(context);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (renderer == null) {
            Debug.v("Creating Linear Renderer instance.");
            renderer = new com.misavo.ssp.internal.adapters.view.LinearRenderer(context, configuration, this);
        }
        renderer.setListener(listener);

        RelativeLayout.LayoutParams rendererParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rendererParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(renderer, rendererParams);
        addSkinView();

        // On a first start, presented and started are reported before adConfig is parsed, so the
        // timing getters return -2 during these callbacks.
        if (listener != null) {
            listener.onAdViewPresented(container);
            listener.onAdStarted();
        }

        adConfig = AdTimingConfig.fromJson(adJson);
        renderer.setAdConfig(adConfig);

        if (total > 0 && skinView != null) {
            // position is zero-based: position 0 of total 3 passes 1 and 3.
            skinView.setAdCount(position + 1, total);
        }

        if (adConfig != null && skinView != null) {
            // Each tap forwards adConfig.clickUrl to the listener with true as the second
            // argument.
            skinView.setClickButton(adConfig.clickUrl, new com.misavo.ssp.internal.adapters.view.SkinView.ClickListener() {

                @Override
                public void onClick(String buttonTitle) {
                    if (listener != null) {
                        listener.onAdClickThruWithURL(adConfig.clickUrl, true);
                    }
                }

            });
        }
        if (skinView != null) {
            skinView.show();
        }
    }

    /**
     * Stop the renderer and hide the skin view
     */
    @Override
    public void stopAd() {
        // Only startAd sets adConfig, so the renderer is stopped only after a start.
        if (adConfig != null && renderer != null) {
            renderer.stop();
        }
        if (skinView != null) {
            skinView.hide();
        }
    }

    @Override
    public boolean supportsFeature(AdapterFeature feature) {
        // Returns true for both AdapterFeature values.
        return feature == AdapterFeature.COUNTDOWN || feature == AdapterFeature.CLICK_BTN;
    }
}
