/*
 * Video interstitial for LR entries, inheriting InterstitialVideoAdapter's teardown unchanged.
 */
package com.misavo.ssp.internal.adapters;

public class LrVideoInterstitialAdapter extends InterstitialVideoAdapter {

}
