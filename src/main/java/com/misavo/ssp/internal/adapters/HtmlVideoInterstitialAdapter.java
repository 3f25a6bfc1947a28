/*
 * Video interstitial for HTML entries, inheriting everything from InterstitialVideoAdapter.
 */
package com.misavo.ssp.internal.adapters;

public class HtmlVideoInterstitialAdapter extends InterstitialVideoAdapter {}
