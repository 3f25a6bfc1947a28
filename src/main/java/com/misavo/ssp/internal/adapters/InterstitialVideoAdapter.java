/*
 * Video interstitial holding an instream adapter and a broadcast receiver; onDestroy unregisters
 * the receiver, then destroys the instream adapter and drops it, so a repeat call skips that step.
 */
package com.misavo.ssp.internal.adapters;

import java.util.UUID;

public class InterstitialVideoAdapter extends InterstitialAdapter {
    private InstreamAdAdapter instreamAdapter;
    private String adId = UUID.randomUUID().toString();
    private InterstitialAdapterReceiver receiver;

    @Override
    public void onDestroy() {
        if (receiver != null) {
            receiver.unregister();
        }
        if (instreamAdapter != null) {
            instreamAdapter.onDestroy();
            instreamAdapter = null;
        }
    }
}
