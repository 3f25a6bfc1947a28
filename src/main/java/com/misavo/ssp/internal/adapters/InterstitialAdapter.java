package com.misavo.ssp.internal.adapters;

/**
 * Generic interstitial adapter
 *
 */
public abstract class InterstitialAdapter implements AdAdapter {
}
