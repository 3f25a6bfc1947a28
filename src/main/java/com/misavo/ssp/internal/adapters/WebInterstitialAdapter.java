/*
 * Interstitial backed by a WebView and a broadcast receiver. onDestroy unregisters the receiver,
 * resets the WebView through UserAgentProvider before destroying it, then nulls it so a second
 * call skips that step.
 */
package com.misavo.ssp.internal.adapters;

import android.webkit.WebView;

import com.misavo.ssp.internal.util.UserAgentProvider;

import java.util.UUID;

public class WebInterstitialAdapter extends InterstitialAdapter {

    private final String adId = UUID.randomUUID().toString();
    private InterstitialAdapterReceiver receiver;
    private boolean destroyed = false;
    private WebView webView;

    @Override
    public void onDestroy() {
        if (receiver != null) {
            receiver.unregister();
        }
        if (webView != null) {
            UserAgentProvider.resetWebView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
